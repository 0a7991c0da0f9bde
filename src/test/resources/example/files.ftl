<html><body style="font-family: WenQuanYi Zen Hei"><h3>${folder} 文件列表</h3><#list files as f><p>${f}</p></#list></body></html>
