var ServerList = new Array();
ServerList[0]="http://img1.cococomic.com/";
ServerList[1]="http://img2.cococomic.com/";
