// Stand-in script of www.99mh.com, served by stubs/site/SiteStub.java
var ServerList = new Array();
ServerList[0]="http://img1.99mh.com/";
ServerList[1]="http://img2.99mh.com/";
