// Stand-in script of www.cococomic.com, served by stubs/site/SiteStub.java
var ServerList = new Array();
ServerList[0]="http://img1.cococomic.com/";
ServerList[1]="http://img2.cococomic.com/";
