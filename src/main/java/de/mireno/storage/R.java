package de.mireno.storage;

public final class R {
    public static final class attr {
        public static final int browserFileIcon = 0x7f01002f;
        public static final int browserFolderIcon = 0x7f01002e;
        public static final int browserMenuIcon = 0x7f010030;
        public static final int browserMode = 0x7f01002d;
        public static final int browserSelectedColor = 0x7f010031;
    }
    public static final class drawable {
        public static final int file = 0x7f02003e;
        public static final int file_light = 0x7f02003f;
        public static final int folder = 0x7f020040;
        public static final int folder_light = 0x7f020041;
        public static final int menu = 0x7f020056;
        public static final int menu_light = 0x7f020057;
    }
    public static final class id {
        public static final int AppDirectory = 0x7f0d0013;
        public static final int Directory = 0x7f0d0014;
        public static final int File = 0x7f0d0015;
        public static final int btnMenu = 0x7f0d0064;
        public static final int editText = 0x7f0d006b;
        public static final int empty = 0x7f0d0066;
        public static final int image = 0x7f0d002d;
        public static final int listView = 0x7f0d0065;
        public static final int spnrCurrDir = 0x7f0d0063;
        public static final int text = 0x7f0d006a;
        public static final int textAbsPath = 0x7f0d0067;
        public static final int textFileAttr = 0x7f0d0069;
        public static final int textFileDate = 0x7f0d0068;
    }
    public static final class layout {
        public static final int browser_spinner_item = 0x7f03001c;
        public static final int dialog_browser = 0x7f03001e;
        public static final int dialog_browser_fileinfo = 0x7f03001f;
        public static final int dialog_browser_listrow = 0x7f030020;
        public static final int dialog_edit_text = 0x7f030021;
    }
    public static final class string {
        public static final int browser_AppDirMode = 0x7f0600c6;
        public static final int browser_AppDirs = 0x7f0600c7;
        public static final int browser_DirMode = 0x7f0600c8;
        public static final int browser_FileInfoTitle = 0x7f0600c9;
        public static final int browser_Internal = 0x7f0600ca;
        public static final int browser_MenuTitle = 0x7f0600cb;
        public static final int browser_createDir = 0x7f0600cc;
        public static final int browser_createDirFail = 0x7f0600cd;
        public static final int browser_createDirSuccess = 0x7f0600ce;
        public static final int browser_isReadable = 0x7f0600cf;
        public static final int browser_isWritable = 0x7f0600d0;
        public static final int browser_typeDir = 0x7f0600d1;
        public static final int browser_typeFile = 0x7f0600d2;
        public static final int lib_name_storage = 0x7f0600ed;
    }
    public static final class styleable {
        public static final int BrowserPreference[] = {
            0x7f01002d
        };
        public static final int BrowserPreference_browserMode = 0;
        public static final int BrowserStyles[] = {
            0x7f01002e, 0x7f01002f, 0x7f010030, 0x7f010031
        };
        public static final int BrowserStyles_browserFileIcon = 1;
        public static final int BrowserStyles_browserFolderIcon = 0;
        public static final int BrowserStyles_browserMenuIcon = 2;
        public static final int BrowserStyles_browserSelectedColor = 3;
    }
}
