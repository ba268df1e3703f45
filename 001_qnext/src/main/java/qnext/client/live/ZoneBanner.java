package qnext.client.live;

// SHELL
public class ZoneBanner {
}
