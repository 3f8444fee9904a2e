// Stand-in script of www.zazhimi.com, served by stubs/site/SiteStub.java
var picdata = "001.jpg||002.jpg||003.jpg";
var theurl1 = "http://pic1.zazhimi.com/aazzmpic/";
var theurl2 = "http://pic2.zazhimi.com/aazzmpic/";
