package it.reply.sytel.exist.mina.container;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Class ExistIoBufferWrapper: would be a strange wrapper used by MinaHandler instances to transfer a
 * IoBuffer instance and to flag to the existMinaProtocolEncoderembedded into the mina filters to
 * avoid the elaboration of the IoBuffer
 *
 */
public class ExistIoBufferWrapper {

    //the field used to tag to the encoder to skip the encoding
    private boolean skipEncoding;

    /**
     * True only when built through the two-argument constructor with skipEncoding set; it cannot
     * be changed afterwards.
     */
    public boolean hasToSkipEncoderElaboration()
    {
        return skipEncoding;
    }

    //the wrapped IoBuffer
    private IoBuffer innerBuffer;

    /**
     * getInnerBuffer method
     * return the wrapped IoBuffer
     *
     * @return IoBuffer
     */
    public IoBuffer getInnerBuffer() {
        return innerBuffer;
    }

    /**
     * setInnerBuffer method
     * set the field containing the IoBuffer instance
     **/
    public void setInnerBuffer(IoBuffer innerBuffer) {
        // Unlike the constructors, this stores the buffer without flipping it, so it must already
        // be ready for reading.
        this.innerBuffer = innerBuffer;
    }

    /**
     * ExistIoBufferWrapper constructor
     * set and flip the wrapped input, if skipEncoding is true, the encoder will avoid the encoding.
     */
    public ExistIoBufferWrapper(IoBuffer input,boolean skipEncoding) {
        super();
        this.skipEncoding=skipEncoding;
        innerBuffer= input;
        // Flip sets limit to the current position and position to zero, so pass a buffer just
        // written, not one already flipped; a null input fails here.
        innerBuffer.flip();
    }

    /**
     * ExistIoBufferWrapper constructor
     * set and flip the wrapped input
     */
    public ExistIoBufferWrapper(IoBuffer input) {
        super();
        this.skipEncoding=false;
        innerBuffer= input;
        innerBuffer.flip();
    }
}
