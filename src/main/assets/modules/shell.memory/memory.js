// Memory shell: every item gives two cards, its prompt and its answer; a pair of one item's two
// cards is found. A wrong pair counts an attempt for the item of the first card.
window.quadafenShell = function (host) {
  var cards = [];
  host.items.forEach(function (item) {
    cards.push({ item: item.id, text: item.prompt });
    cards.push({ item: item.id, text: item.answer });
  });
  for (var i = cards.length - 1; i > 0; i--) {
    var j = Math.floor(Math.random() * (i + 1));
    var swap = cards[i]; cards[i] = cards[j]; cards[j] = swap;
  }
  var open = null;
  var board = document.createElement("div");
  board.className = "board";
  cards.forEach(function (card) {
    var button = document.createElement("button");
    button.className = "card";
    button.textContent = "?";
    button.dataset.item = card.item;
    button.addEventListener("click", function () {
      if (button.disabled || button === open || host.busy()) return;
      button.textContent = card.text;
      if (!open) { open = button; return; }
      var first = open;
      open = null;
      var match = first.dataset.item === button.dataset.item;
      host.attempt(first.dataset.item, match);
      if (match) {
        first.disabled = button.disabled = true;
      } else {
        host.wait(700, function () { first.textContent = button.textContent = "?"; });
      }
    });
    board.appendChild(button);
  });
  host.root.appendChild(board);
};
