package qnext.client.izones;

// SHELL
public class GamePackage {
}
