package qnext.client.helpdesk;

// SHELL
public class HelpDeskSession {
}
