package qnext.client.about;

// SHELL
public class AboutDialog {
}
