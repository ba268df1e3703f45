/*
 * Hands out one request encoder and one response decoder, both created with the factory, so every
 * caller of the same factory gets the same two objects.
 */
package com.zalrelix.comm.filter.httpcodec;

import com.zalrelix.comm.filter.codec.DecoderProtocol;
import com.zalrelix.comm.filter.codec.EncoderProtocol;
import com.zalrelix.comm.filter.codec.ProtocolCodecFactory;

final class HttpCodecFactory implements ProtocolCodecFactory {

	private final EncoderProtocol encoderProtocol = new HttpRequestEncoder();
	private final DecoderProtocol decoderProtocol = new HttpResponseDecoder();

	public HttpCodecFactory() {
	}

	@Override
	public EncoderProtocol getEncoderProtocol() throws Exception {
		return encoderProtocol;
	}

	@Override
	public DecoderProtocol getDecoderProtocol() throws Exception {
		return decoderProtocol;
	}

}
