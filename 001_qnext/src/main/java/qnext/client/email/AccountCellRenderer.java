package qnext.client.email;

// SHELL
public class AccountCellRenderer {
}
