package qnext.client.zone;

// SHELL
public class ZoneLinks {
}
