package qnext.client.live;

// SHELL
public class ZoneHeader {
}
