package com.zalrelix.common.dialog.choosers.file;

// SHELL
public class FileChooserDialog {
}
