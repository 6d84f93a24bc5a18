/*
 * An immutable request made through Builder. It holds a command, a sequence number matched against
 * reply items, a mode, a JceStruct body serialized on demand, an optional response template, and
 * the callback the handler invokes. TuringClient builds these with mode 1.
 */
package com.tencent.turing;

/**
 * 用户请求封装类，可直接用{@link TuringClient}来发送
 * 
 */
public final class TuringRequest
{
    private final int mode;

    private final int cmd;

    private final int seq;

    /**
     * The constructor always sets this to null, so getBody serializes body.
     */
    private final byte[] bodyBytes;

    private final JceStruct body;

    private final JceStruct responseTemplate;

    private final DeviceResult callback;

    public final DeviceResult getCallback()
    {
        return callback;
    }

    public final int getMode()
    {
        return mode;
    }

    public final int getSeq()
    {
        return seq;
    }

    public final int getCmd()
    {
        return cmd;
    }

    /**
     * Serializes on each call, so changes made to the body struct after building still show up in
     * what is sent.
     */
    public final byte[] getBody()
    {
        if (bodyBytes != null)
        {
            return bodyBytes;
        }
        return TuringUtil.serialize(body);
    }

    public final JceStruct getResponseTemplate()
    {
        return responseTemplate;
    }

    private TuringRequest(Builder builder)
    {
        this.cmd = builder.cmd;
        this.seq = builder.seq;
        this.mode = builder.mode;
        this.callback = builder.callback;
        this.body = builder.body;
        this.bodyBytes = null;
        this.responseTemplate = builder.responseTemplate;
    }

    /**
     * Builder to generate instance of {@link TuringRequest}
     * @see TuringRequest
     */
    public static final class Builder
    {
        private JceStruct body = null;

        private byte[] bodyBytes = null;

        private JceStruct responseTemplate = null;

        private DeviceResult callback;

        private final int mode;

        private final int cmd;

        private final int seq;

        /**
         * cmd, seq and mode are fixed here; body, template and callback are optional setters that
         * each return the builder for chaining. TuringHandler calls the callback without a null
         * check, so requests it handles need one.
         */
        public Builder(int cmd, int seq, int mode)
        {
            this.cmd = cmd;
            this.seq = seq;
            this.mode = mode;
        }

        public final Builder setCallback(DeviceResult callback)
        {
            this.callback = callback;
            return this;
        }

        public final Builder setBody(JceStruct body)
        {
            this.body = body;
            return this;
        }

        public final Builder setResponseTemplate(JceStruct responseTemplate)
        {
            this.responseTemplate = responseTemplate;
            return this;
        }

        /**
         * Copies the builder's fields, so later setter calls on the same builder do not change a
         * request already built.
         */
        public final TuringRequest build()
        {
            return new TuringRequest(this);
        }
    }
}
