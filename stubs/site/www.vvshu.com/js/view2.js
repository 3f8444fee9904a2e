// Stand-in script of www.vvshu.com, served by stubs/site/SiteStub.java
// 阅读器: 去掉地址末尾的斜杠
function trimSlashes(s) {
	return s.replace(/\/*$/, "");
}
var picdata = "001.jpg||002.jpg||003.jpg";
var theurl1 = "http://img1.vvshu.com/upload/";
var theurl2 = "http://img2.vvshu.com/upload/";
