package qnext.client.account;

// SHELL
public class AccountPicker {
}
