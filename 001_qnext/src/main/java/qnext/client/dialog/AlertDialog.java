package qnext.client.dialog;

// SHELL
public class AlertDialog {
}
