package qnext.external.services.common.data.interf;

/**
 * Takes the values a data source hands on, one at a time.
 */
public interface DataConsumer {
	public void consume(Object data);
}
