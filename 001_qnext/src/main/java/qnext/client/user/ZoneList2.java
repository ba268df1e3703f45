package qnext.client.user;

// SHELL
public class ZoneList2 {
}
