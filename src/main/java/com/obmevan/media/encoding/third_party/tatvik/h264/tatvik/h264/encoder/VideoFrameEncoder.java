/*
 * Runs frames through a `FrameBuffer` worker into a `TatvikH264Encoder` and hands each encoded
 * frame to a `Listener`. The required call order is: construct (loads natives), `init` (configures
 * and initialises the native encoder and sizes the output buffer), `start` (creates or resumes the
 * buffer), then `enque`. `pause`, `resume` and `stop` act on the buffer. On flush the listener is
 * told first, then the native encoder is closed and `_bitrate` is reset to 0, so the next `start`
 * needs a fresh `init`. Encoding happens on the buffer's read callback and writes into one shared
 * output array that is copied for each frame.
 */
package com.obmevan.media.encoding.third_party.tatvik.h264.tatvik.h264.encoder;

import com.obmevan.cattura_commons.vos.concurrent.FrameBuffer;
import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.utils.bytes.PrimitiveUtils;
import com.obmevan.share.utils.data_structures.Tuple;
import com.obmevan.share.utils.interfaces.Callback;

import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class VideoFrameEncoder {

    
    //*********************************************************************************************************************************************************
    // Nested Types
    //*********************************************************************************************************************************************************
    
    
    //*********************************************************************************************************************************************************
    // Interfaces

    public static interface Listener {
     
        /**
         * Receives a new array holding exactly the encoded bytes of one frame, stamped with the
         * encoder's `getFrameTimeStamp()`.
         */
        void onEncode(PrimitiveStruct.Chunk.ByteArr encodedData);
        /**
         * Called from the buffer's flush handler before the native encoder is closed.
         */
        void onFlush();

        /**
         * A shared listener that ignores both callbacks; `Mixin` can also be subclassed to
         * override just one of them.
         */
        public static final Listener noop = new Listener.Mixin();
        
        public static class Mixin implements Listener {
            @Override public void onEncode(PrimitiveStruct.Chunk.ByteArr encodedData) {}
            @Override public void onFlush() {}
        }
    }

    //*********************************************************************************************************************************************************
    // Classes
    
    /**
     * Holds either an int-based or a byte-based frame together with its colorspace.
     */
    private static final class IntOrByteFrame {

        //
        // members
        //

        private final PrimitiveStruct.Chunk.IntArr _intFrame;
        /**
         * Each constructor sets exactly one of `_intFrame` and `_byteFrame` and leaves the other
         * null; the `has*` checks rely on this.
         */
        private final PrimitiveStruct.Chunk.ByteArr _byteFrame;
        private int _colorspace;

        //
        // constructors
        //

        public IntOrByteFrame(PrimitiveStruct.Chunk.IntArr frame, int colorspace) {
            _intFrame = frame;
            _byteFrame = null;
            _colorspace = colorspace;
        }

        public IntOrByteFrame(PrimitiveStruct.Chunk.ByteArr frame, int colorspace) {
            _byteFrame = frame;
            _intFrame = null;
            _colorspace = colorspace;
        }

        //
        // accessor
        //

        public boolean hasIntFrame() {
            return _intFrame != null;
        }

        public boolean hasByteFrame() {
            return _byteFrame != null;
        }

        public PrimitiveStruct.Chunk.IntArr intFrame() {
            return _intFrame;
        }

        public PrimitiveStruct.Chunk.ByteArr byteFrame() {
            return _byteFrame;
        }

        public int colorspace() {
            return _colorspace;
        }

        public long timestampInNs() {
            // Reads `elapsedNs` from whichever frame is present; this value is what is passed to
            // the native encoder as the frame timestamp.
            return hasByteFrame() ? _byteFrame.elapsedNs : _intFrame.elapsedNs;
        }
    }

    //*********************************************************************************************************************************************************
    // Fields :: Static
    //*********************************************************************************************************************************************************
	//
	public final static String NAME = VideoFrameEncoder.class.getSimpleName();

	private final static Logger LOGGER = Logger.getLogger(NAME);

    //*********************************************************************************************************************************************************
    // Fields :: Members

    private final Listener _listener;
    
    /**
     * Stays null until the first `start`. It is replaced by a new buffer only when `start` finds
     * the old one shut down.
     */
    private FrameBuffer<IntOrByteFrame> _frameBuffer;

	private H264Encoder _encoder;

	/**
	 * A scratch output array reused for every frame, so `encode` copies out each result before the
	 * next frame can overwrite it. Its length equals the configured bitrate number; for example,
	 * the default 102400 gives 102400 bytes.
	 */
	private byte [] _encodedFrame;

	/**
	 * A value of 0 means either that `init` has not run or that a flush has closed the encoder;
	 * `start` refuses to run in that state.
	 */
	private int _bitrate;

    //*********************************************************************************************************************************************************
    // Constructors

    public VideoFrameEncoder(String customLibPath, String customLibName, Listener listener)
    {
        // Throws `RuntimeException` if none of the candidate native libraries loads.
        _encoder = new TatvikH264Encoder(customLibPath, customLibName);
        _listener = listener;
    }

    public VideoFrameEncoder(Listener listener) {
        _encoder = new TatvikH264Encoder();
        _listener = listener;
    }

    //*********************************************************************************************************************************************************
    // State Interrogation

    public boolean isShuttingDown()    { return _frameBuffer.isShuttingDown(); }
    /**
     * These delegate to `_frameBuffer`, which is null until `start`, so calling them earlier
     * throws `NullPointerException`.
     */
    public boolean isShutdown()        { return _frameBuffer.isShutdown(); }
    public int size()                  { return _frameBuffer.size(); }
    public int remainingCapacity()     { return _frameBuffer.remainingCapacity(); }
    public double filledRatio()        { return _frameBuffer.filledRatio(); }
    
    //*********************************************************************************************************************************************************
    // General Operation

    public void init(H264Encoder.Config config)
    {   _encoder.configure(config);

        // now initialize our h264 encoder
        int res = _encoder.TatvikH264EncoderInit();

        // Only -1 counts as failure; any other return value is accepted.
        if (res == -1)
            throw new RuntimeException("H264 encoder constructor failed with present settings.");

        // Read back after `configure`, so this is the bitrate from the config.
        _bitrate = _encoder.getBitRate();

        _encodedFrame = new byte[_bitrate];
    }

    public void start(boolean logReadTimeouts, boolean dropFramesWhilePaused)
    {
        // Also rejects a config whose bitrate is 0, since that leaves `_bitrate` at 0 even after
        // `init`.
        if (_bitrate == 0 || _encodedFrame == null)
            throw new RuntimeException("Must call init before start.");

        // A new buffer is built only when there is none or the old one is fully shut down;
        // otherwise `start` just resumes the existing buffer, as `resume` does.
        if (_frameBuffer == null || _frameBuffer.isShutdown()) {
                
            FrameBuffer.Listener<IntOrByteFrame> listener =

                new FrameBuffer.Listener.Mixin<IntOrByteFrame>() {

                    @Override

                    public void onRead(IntOrByteFrame frame, Callback<IntOrByteFrame> callback) {
                        
                        // Encoding runs on the buffer's read callback, and the same frame is then
                        // handed to the callback.
                        encode(frame);
                        callback.on(frame);
                    }
                    
                    // The listener is notified before the native encoder is closed; a later start
                    // needs a new init.
                    public void onFlush() {
                        _listener.onFlush();
                        _encoder.TatvikH264EncoderClose();
                        // Resetting this makes `start` throw until `init` runs again and reopens
                        // the native encoder.
                        _bitrate = 0;
                    }
                };

            _frameBuffer = new FrameBuffer<>(100, 100L, listener);
                    
            _frameBuffer.logReadTimeouts(logReadTimeouts);
            _frameBuffer.dropFramesWhilePaused(dropFramesWhilePaused);
            // The timeout-logging and pause-dropping options are applied before `startup`, so they
            // are in effect from the first read.
            _frameBuffer.startup(NAME); 
        } 
        else {

            _frameBuffer.resumeProcessing();
        }
    }
        
    public void pause()
    {   _frameBuffer.pauseProcessing(); 
    }
    
    public void resume()
    {   _frameBuffer.resumeProcessing();
    }

    public void stop() 
    {   _frameBuffer.shutdown();
    }
    
    /**
     * The colorspace is passed through unchecked, and no size check is made against the encoder.
     * Returns false if `start` has not yet created the buffer or if the push is refused.
     */
    public boolean enque(PrimitiveStruct.Chunk.ByteArr frame, int colorspace) {
        if (_frameBuffer == null) {
            LOGGER.log(Level.WARNING, "Cannot push data to frame buffer because frame buffer is null.");
            return false;
        }
        IntOrByteFrame wrapped = new IntOrByteFrame(frame, colorspace);
        if (!_frameBuffer.push(wrapped, Callback.noop)) {
            LOGGER.warning("Failed to push data to frame buffer; this should not happen!");
            return false;
        }
        return true;
    }

    /**
     * Validates the image with `canEncode` before copying its pixels. The given timestamp becomes
     * the chunk's `elapsedNs` and later the timestamp passed to the native encoder.
     */
    public boolean enque(final BufferedImage img, long timestampInNs)
    {    Tuple.TwoTuple<Boolean, String> canEncode = canEncode(img);
        if (!canEncode.first()) {
            LOGGER.log(Level.WARNING, "Cannot enque frame ({0}) b/c {1}." , new Object[]{img,canEncode.second()});
            return false;
        }
        final int[] pixels = ImageUtilities.getPixels(img);
        final PrimitiveStruct.Chunk.IntArr.AsBuffImg frame = new PrimitiveStruct.Chunk.IntArr.AsBuffImg(pixels,pixels.length,timestampInNs,img.getType());

        return enque(frame);
    } 

    /**
     * Accepts only `TYPE_INT_RGB` frames and tags them `RGBMODE_RGB32`. Unlike the `BufferedImage`
     * overload, it does not compare dimensions with the encoder.
     */
    public boolean enque(PrimitiveStruct.Chunk.IntArr.AsBuffImg frame) {
        if (_frameBuffer == null) {
            LOGGER.log(Level.WARNING, "Cannot push data to frame buffer because frame buffer is null.");
            return false;
        }
        if (frame.imgType != BufferedImage.TYPE_INT_RGB) {
            LOGGER.warning("Can't add frame that isn't of type integer RBG32.");
            return false;
        }
        IntOrByteFrame wrapped = new IntOrByteFrame(frame, TatvikH264Encoder.RGBMODE_RGB32);
        if (!_frameBuffer.push(wrapped, Callback.noop)) {
            LOGGER.warning("Failed to push data to frame buffer; this should not happen!");
            return false;
        }
        return true;
    }

    //*********************************************************************************************************************************************************
    // Utilities

    /**
     * 
     * @return The sps and pps of the h264 encoder.
     */
    public H264Encoder.NAL getDecoderSpecInfo() {
        // Uses a fixed 128-byte buffer. The native return value is passed to the `NAL` unchanged
        // as its size, whatever that value is.
        byte[] decspecinfo = new byte[128];
        int decSpecInfoSize = _encoder.TatvikH264EncoderGetDecoderSpecInfo(decspecinfo, decspecinfo.length);
        return new H264Encoder.NAL(decspecinfo, decSpecInfoSize);
    }

    //*********************************************************************************************************************************************************
    // Encoding

    private void encode(IntOrByteFrame frame)
    {    int encodedSize = 0;
        if (frame.hasByteFrame()) {
            // The maximum output size given to the native call is `_bitrate`, which matches
            // `_encodedFrame.length` as sized in `init`.
            encodedSize = _encoder.TativkH264EncoderEncodeBytes(frame.byteFrame().data, _encodedFrame, _bitrate, frame.colorspace(), frame.timestampInNs());
        } else {
            encodedSize = _encoder.TativkH264EncoderEncode(frame.intFrame().data,       _encodedFrame, _bitrate, frame.colorspace(), frame.timestampInNs());
        }
        // On a non-positive size the frame is dropped with a warning, and the listener is not
        // called.
        if (encodedSize <= 0) {
            LOGGER.warning("Failed to encode samples since encoded sample are not positive size.");
            return;
        }
        // Copies only the first `encodedSize` bytes, because `_encodedFrame` is overwritten by the
        // next frame.
        byte[] resizedEncodedSamples = PrimitiveUtils.deepCopyAmt(_encodedFrame, encodedSize);
        // The timestamp comes from the encoder's `getFrameTimeStamp()`, not from the input frame.
        PrimitiveStruct.Chunk.ByteArr encoded = new PrimitiveStruct.Chunk.ByteArr(resizedEncodedSamples, encodedSize, _encoder.getFrameTimeStamp());
        _listener.onEncode(encoded);        
    }

    //*********************************************************************************************************************************************************
    // Utilities

    public Tuple.TwoTuple<Boolean, String> canEncode(BufferedImage buffImg)
    {    if (buffImg == null) {
            // Checks run in this order: null, width, height, type. Only the first failure is
            // reported; for example, a 640x480 image against the default 1280x1024 reports the
            // width mismatch only.
            return Tuple.TwoTuple.make(false,"BufferedImage is null");
        }
        else
        if (buffImg.getWidth() != _encoder.getWidth()) {
             return Tuple.TwoTuple.make(
                 false,
                 "BufferedImage width (" + buffImg.getWidth() + ") doesn't match encoder width (" + _encoder.getWidth() + ")"
             );
        }
        else
        if (buffImg.getHeight() != _encoder.getHeight()) {
            return Tuple.TwoTuple.make(
                false,
                "BufferedImage height (" + buffImg.getHeight() + ") doesn't match encoder height (" + _encoder.getHeight() + ")"
            );
        }
        else
        if (buffImg.getType() != BufferedImage.TYPE_INT_RGB) 
        {
            return Tuple.TwoTuple.make(false,"BufferedImage format (" + buffImg.getType() + ") doesn't match expected INT_RGB format");
        }
        // Success is returned with an empty reason string.
        return Tuple.TwoTuple.make(true,"");
    }

    /**
     * Checks for null and for the pixel type but not the dimensions; `enque(AsBuffImg)` does not
     * call this method.
     */
    public boolean canEncode(PrimitiveStruct.Chunk.IntArr.AsBuffImg frame)
    {    return 
        frame != null &&
        frame.data != null &&
        frame.imgType == BufferedImage.TYPE_INT_RGB
    ;}
 
}
