// Fits embedded frames of a solution article to the screen's width, keeping their proportions.
function correctIframe() {
    var f = document.getElementsByTagName('iframe'), w = document.body.clientWidth;
    for (var i = 0; i < f.length; i++) {
        if (f[i].width > w) {
            f[i].height = Math.round(f[i].height * w / f[i].width);
            f[i].width = w;
        }
    }
}
