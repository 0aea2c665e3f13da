// Tree of the monitor's left panel. Tree links open in the window named "contentframe":
// this window takes that name, so a link shows its page here.
window.name = "contentframe";

// Shows or hides the children of the tree node whose children block has this id,
// and turns its bullet accordingly.
function openCloseNode(id) {
	var childs = document.getElementById(id);
	if (childs == null) {
		return;
	}
	var open = childs.style.display == "none";
	childs.style.display = open ? "block" : "none";
	var bullet = childs.parentNode.firstChild;
	if (bullet != null && bullet.className != "treebulletfinal") {
		bullet.className = open ? "treebulletopen" : "treebulletclosed";
	}
}

// Opens the tree node with this id and every node above it.
function openNode(id) {
	var element = document.getElementById(id);
	while (element != null) {
		if (element.className == "childs") {
			element.style.display = "block";
			var bullet = element.parentNode.firstChild;
			if (bullet != null && bullet.className != "treebulletfinal") {
				bullet.className = "treebulletopen";
			}
		}
		element = element.parentNode;
	}
}
