package qnext.client.live;

// SHELL
public class LiveContent {
}
