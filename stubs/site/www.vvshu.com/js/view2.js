// 阅读器: 标题里的引号和竖线不能出现在文件名里
function cleanTitle(s) {
	return s.replace(/["|]/g, "");
}
var picdata = "001.jpg||002.jpg||003.jpg";
var theurl1 = "http://img1.vvshu.com/upload/";
var theurl2 = "http://img2.vvshu.com/upload/";
