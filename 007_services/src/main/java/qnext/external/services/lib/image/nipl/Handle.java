package qnext.external.services.lib.image.nipl;

/**
 * Holds the address of the native instance of a JniClass; the native code reads and writes it.
 */
public class Handle {
	volatile long value = 0;
}
