<html><body style="font-family: WenQuanYi Zen Hei"><p>${title}</p><p>${count} files</p></body></html>
