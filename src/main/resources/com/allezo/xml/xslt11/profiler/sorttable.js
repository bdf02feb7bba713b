// Makes every table of class "sortable" sortable: a click on a cell of its first row sorts the
// other rows by that column, numerically where both values are numbers; a second click reverses.
function sortableInit() {
  var tables = document.getElementsByTagName("table");
  for (var i = 0; i < tables.length; i++) {
    if ((" " + tables[i].className + " ").indexOf(" sortable ") < 0 || tables[i].rows.length == 0)
      continue;
    var cells = tables[i].rows[0].cells;
    for (var c = 0; c < cells.length; c++)
      cells[c].onclick = sortableClick(tables[i], c);
  }
}

function sortableClick(table, column) {
  return function () {
    var rows = [];
    for (var r = 1; r < table.rows.length; r++)
      rows.push(table.rows[r]);
    var descending = table.sortColumn == column && !table.sortDescending;
    rows.sort(function (a, b) {
      var x = a.cells[column].textContent, y = b.cells[column].textContent;
      var nx = parseFloat(x), ny = parseFloat(y);
      var d = (!isNaN(nx) && !isNaN(ny)) ? nx - ny : (x < y ? -1 : x > y ? 1 : 0);
      return descending ? -d : d;
    });
    var parent = table.rows[1] ? table.rows[1].parentNode : table;
    for (var i = 0; i < rows.length; i++)
      parent.appendChild(rows[i]);
    table.sortColumn = column;
    table.sortDescending = descending;
  };
}

window.addEventListener("load", sortableInit);
