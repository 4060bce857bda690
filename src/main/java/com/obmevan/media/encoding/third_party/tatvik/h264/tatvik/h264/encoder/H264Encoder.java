/*
 * Defines an H.264 encoder contract: init, encode frames given as int or byte arrays into an
 * output buffer, fetch decoder specific info, close, plus a getter and setter per encoding
 * parameter and a configure call taking a Config. Config holds those parameters with defaults, and
 * its nested preset subclasses overwrite them in their constructors by quality or by frame width.
 * Utils and NAL turn a buffer of NAL units, each led by a 00 00 00 01 start code, into a
 * length-prefixed layout: 2-byte big-endian SPS length, SPS bytes, a PPS count byte, then a 2-byte
 * length and the bytes of each PPS.
 */
package com.obmevan.media.encoding.third_party.tatvik.h264.tatvik.h264.encoder;

import com.obmevan.share.utils.data_structures.BaseObject;

public interface H264Encoder {
    /**
     * Placeholder implementation: every int or long method returns -1 and configure and every
     * setter do nothing, so a caller cannot tell a -1 read from it apart from a real -1 value.
     */
    public static final H264Encoder option = new H264Encoder() {

        @Override
        public int TatvikH264EncoderInit() {
            return -1;
        }

        @Override
        public int TatvikH264EncoderClose() {
            return -1;
        }

        @Override
        public int TatvikH264EncoderGetDecoderSpecInfo(byte[] decSpecInfo, int decSpecInfoSize) {
            return -1;
        }

        @Override
        public int TativkH264EncoderEncode(int[] inBuffer, byte[] outFrame, int outFrameSize, int pixelFormat, long timeStamp) {
            return -1;
        }

        @Override
        public int TativkH264EncoderEncodeBytes(byte[] inBuffer, byte[] outFrame, int outFrameSize, int pixelFormat, long timeStamp) {
            return -1;
        }

        @Override
        public void configure(Config config) {
        }

        @Override
        public int getWidth() {
            return -1;
        }

        @Override
        public int getLevel() {
            return -1;
        }

        @Override
        public int getSlice() {
            return -1;
        }

        @Override
        public int getHeight() {
            return -1;
        }

        @Override
        public int getBitRate() {
            return -1;
        }

        @Override
        public int getProfile() {
            return -1;
        }

        @Override
        public int getSearchRange() {
            return -1;
        }

        @Override
        public int getBFrameIndex() {
            return -1;
        }

        @Override
        public int getDeblockIndex() {
            return -1;
        }

        @Override
        public int getFrameRatex1000() {
            return -1;
        }

        @Override
        public int getIFrameFrequency() {
            return -1;
        }

        @Override
        public int getEntCodModeIndex() {
            return -1;
        }

        @Override
        public long getFrameTimeStamp() {
            return -1;
        }

        @Override
        public int getMvResolutionIndex() {
            return -1;
        }

        @Override
        public int getMipsVsQualityIndex() {
            return -1;
        }

        @Override
        public int getTransformModeIndex() {
            return -1;
        }

        @Override
        public void setWidth(int width) {

        }

        @Override
        public void setHeight(int height) {

        }

        @Override
        public void setBitRate(int bitRate) {

        }

        @Override
        public void setLevel(int level) {

        }

        @Override
        public void setSlice(int sliceIndex) {

        }

        @Override
        public void setBFrameIndex(int bFrameIndex) {

        }

        @Override
        public void setDeblockIndex(int deblockIndex) {

        }

        @Override
        public void setProfileIndex(int profile) {

        }

        @Override
        public void setIFrameFrequency(int iFrameFrequency) {

        }

        @Override
        public void setSearchRange(int searchRange) {

        }

        @Override
        public void setFrameRatex1000(int frameRatex1000) {

        }

        @Override
        public void setEntCodModeIndex(int entCodModeIndex) {

        }

        @Override
        public void setMvResolutionIndex(int mvResolutionIndex) {

        }

        @Override
        public void setMipsVsQualityIndex(int mipsVsQualityIndex) {

        }

        @Override
        public void setTransformModeIndex(int transformModeIndex) {

        }
    };
 

    public int TatvikH264EncoderInit();
    public int TatvikH264EncoderClose();

    public int TatvikH264EncoderGetDecoderSpecInfo(byte[] decSpecInfo, int decSpecInfoSize);

    public int TativkH264EncoderEncode(int inBuffer[], byte[] outFrame, int outFrameSize, int pixelFormat, long timeStamp);
    public int TativkH264EncoderEncodeBytes(byte inBuffer[], byte[] outFrame, int outFrameSize, int pixelFormat, long timeStamp);

    /**
     * On the option instance this call is a no-op, so the getters keep returning -1 afterwards.
     */
    public void configure(Config config);

    public int getWidth();

    public int getLevel();

    public int getSlice();

    public int getHeight();

    public int getBitRate();

    public int getProfile();

    public int getSearchRange();

    public long getFrameTimeStamp();

    public int getBFrameIndex();

    public int getDeblockIndex();

    public int getFrameRatex1000();

    public int getIFrameFrequency();
    public int getEntCodModeIndex();
    public int getMvResolutionIndex();
    public int getMipsVsQualityIndex();
    public int getTransformModeIndex();

    public void setWidth(int width);

    public void setHeight(int height);

    public void setBitRate(int bitRate);

    public void setLevel(int level);

    public void setSlice(int sliceIndex);

    public void setBFrameIndex(int bFrameIndex);

    public void setDeblockIndex(int deblockIndex);

    public void setProfileIndex(int profile);

    public void setIFrameFrequency(int iFrameFrequency);

    public void setSearchRange(int searchRange);

    public void setFrameRatex1000(int frameRatex1000);

    public void setEntCodModeIndex(int entCodModeIndex);

    public void setMvResolutionIndex(int mvResolutionIndex);

    public void setMipsVsQualityIndex(int mipsVsQualityIndex);

    public void setTransformModeIndex(int transformModeIndex);

    
    /**
     * Field initializers set the defaults below, and every setter stores its argument unchanged
     * except setBitRate and setFrameRatex1000, which rescale small inputs.
     */
    class Config extends BaseObject {
        public static enum LIVE_STREAMING_QUALITY {
            LOW,
            MEDIUM,
            HIGH
        }

        private int _lumaWidth = 1280;			//width of the video in pixels
        private int _lumaHeight = 1024;		//height of the video in pixels
        private int _overlayPosX = 0;			//---Default: 0 (left corner)	//x position of overlay buffer on top of input buffer.
        private int _overlayPosY = 0;			//---Default: 0 (left corner)	//y position of overlay buffer on top of input buffer.
        private int _overlayWidth = 0;          //width of the overlay image
        private int _overlayHeight = 0;         //height of the overlay image
        private int _iFrameFreq = 10;       //Number of Frames between two I-Frames.
        private int _bitRate = 102400;			//Target Bit rate of the encoder
        private int _frameRatex1000 = 30000;	//Frame rate multiplied by 1000
        private int _profile = TatvikH264Encoder.BASELINE_PROFILE;				//---Default: 66               //baseline profile
        private int _level = TatvikH264Encoder.EL41;				//Level of encoding
        private int _mipsVsQuality = 1;			//---Default: 1, Range 0-5     //0 means encoding with best quality, 5 means encoding with best mips
        private int _deblockDisable = 0;		//---Default: 0                //0-Enable, 1-Disable
        private int _entropyCodingMode = 1;		//0-CAVLC, 1-CABAC, 2-BYPASS
        private int _numberOfSlices = 8;		//No of slices per frame.
        private int _numberOfBFrames = 0;		//---Default: 0                //No of B frames between Anchor I frames and P frames
        private int _transform8x8mode = 0;		//---Default: 0                //0-Enable, 1-Disable
        private int _searchRange = 64;			//Motion search range
        private int _mVResln = 2;			//0-Auto, 1-Half, 2-Quarter

        public int getHeight(){
            return _lumaHeight;
        }
        
        public void setHeight(int height){
            _lumaHeight = height;
        }

        public int getWidth(){
            return _lumaWidth;
        }
        
        public void setWidth(int width){
            _lumaWidth = width;
        }

        public int getBitRate(){
            return _bitRate;
        }
        
        /**
         * Inputs below 256000 are taken as kbit/s and multiplied by 1000, so 512 is stored as
         * 512000 while 756000 is stored as is; the presets pass at least 256 * 1000, which is not
         * below the threshold and so is never rescaled.
         */
        public void setBitRate(int bitRate){
            if (bitRate < 256000){
                bitRate = bitRate * 1000;
            }
            _bitRate = bitRate;
        }

        public int getIFrameFrequency(){
            return _iFrameFreq;
        }
        
        public void setIFrameFrequency(int iFrameFrequency){
            _iFrameFreq = iFrameFrequency;
        }

        public int getFrameRatex1000(){
            return _frameRatex1000;
        }
        
        /**
         * Inputs below 1000 are taken as plain frames per second, so 25 becomes 25000, while 22000
         * stays 22000; zero and negative values are multiplied too, so 0 stays 0.
         */
        public void setFrameRatex1000(int frameRatex1000){
            if (frameRatex1000 < 1000){
                frameRatex1000 = frameRatex1000 * 1000;
            }
            _frameRatex1000 = frameRatex1000;
        }

        public int getLevel(){
            return _level;
        }
        
        public void setLevel(int level){
            _level = level;
        }

        public int getSlice(){
            return _numberOfSlices;
        }
        
        public void setSlice(int sliceIndex){
            _numberOfSlices = sliceIndex;
        }

        public int getProfile(){
            return _profile;
        }
        
        public void setProfileIndex(int profile){
            _profile = profile;
        }

        public int getMipsVsQualityIndex(){
            return _mipsVsQuality;
        }
        
        public void setMipsVsQualityIndex(int mipsVsQualityIndex){
            _mipsVsQuality = mipsVsQualityIndex;
        }


        public int getDeblockIndex(){
            return _deblockDisable;
        }
        
        public void setDeblockIndex(int deblockIndex){
            _deblockDisable = deblockIndex;
        }

        public int getEntCodModeIndex(){
            return _entropyCodingMode;
        }
        
        public void setEntCodModeIndex(int entCodModeIndex){
            _entropyCodingMode = entCodModeIndex;
        }

        public int getSearchRange(){
            return _searchRange;
        }
        
        public void setSearchRange(int searchRange){
            _searchRange = searchRange;
        }

        public int getBFrameIndex(){
            return _numberOfBFrames;
        }
        
        public void setBFrameIndex(int bFrameIndex){
            _numberOfBFrames = bFrameIndex;
        }

        public int getTransformModeIndex(){
            return _transform8x8mode;
        }
        
        public void setTransformModeIndex(int transformModeIndex){
            _transform8x8mode = transformModeIndex;
        }

        public int getMvResolutionIndex(){
            return _mVResln;
        }
        
        public void setMvResolutionIndex(int mvResolutionIndex){
            _mVResln = mvResolutionIndex;
        }

        /**
         * A null quality matches neither test and yields the high preset; width and height are set
         * after the preset constructor has run, so they overwrite the 1280x1024 defaults.
         */
        public static Config makeLiveStreamingConfig(int w, int h, LIVE_STREAMING_QUALITY quality) {
            Config config;
            if (quality == LIVE_STREAMING_QUALITY.LOW) {
                config = new LiveStreamingLow();
            } else if (quality == LIVE_STREAMING_QUALITY.MEDIUM){
                config = new LiveStreamingMed();
            } else {
                config = new LiveStreamingHigh();
            }
            config.setWidth(w);
            config.setHeight(h);
            return config;
        }

        /**
         * Base of the other presets: its constructor runs after Config's field initializers, so
         * these values replace the defaults, and subclass constructors run after it and overwrite
         * what they change.
         */
        public static class LiveStreamingMed extends Config {
            public LiveStreamingMed(){
                setProfileIndex(TatvikH264Encoder.BASELINE_PROFILE);
                setLevel(TatvikH264Encoder.EL41);
                setFrameRatex1000(22000);
                setMipsVsQualityIndex(3);
                setDeblockIndex(0);
                setEntCodModeIndex(0);
                setSlice(9); // 1 = single slice, 9 = 8 slices
                setBFrameIndex(1);
                setSearchRange(32);
                setIFrameFrequency(45);
                setBitRate(756000);
                setMvResolutionIndex(2);
                setTransformModeIndex(0);
            }
        }

        /**
         * Only w drives these choices and width and height keep their defaults until set; for w =
         * 800 this gives I-frame frequency 60, motion vector index 2, search range 32 and bit rate
         * 1000 * 1000 = 1000000.
         */
        public static class LiveStreamingLowBandwidth extends LiveStreamingMed {
            public LiveStreamingLowBandwidth(int w, int h) {
                setFrameRatex1000(24000);
                setDeblockIndex(1);
                setIFrameFrequency(w <= 1920 ? 60 : 90);
                setBFrameIndex(0);
                setMvResolutionIndex(w > 1280 ? 1 : 2);
                setSearchRange(w <= 1280 ? 32 : 64);
                // Ladder picks the first bound that w does not exceed, in kbit/s: 320, 640, 800,
                // 1024, 1280 and 1440 map to 256 through 1800, and anything wider gets 2000.
                int bitrate = (w <= 320 ? 256 : (w <= 640 ? 512 : (w <= 800 ? 1000 : (w <= 1024 ? 1200 : (w <= 1280 ? 1500 : (w <= 1440 ? 1800 : 2000))))));
                setBitRate(bitrate * 1000);
            }
        }
        
        /**
         * Overrides only frame rate, search range and bit rate, so every other value comes from
         * LiveStreamingMed.
         */
        public static class LiveStreamingLow extends LiveStreamingMed{
            public LiveStreamingLow(){
                setFrameRatex1000(15000);
                setSearchRange(16);
                setBitRate(256000);
            }
        }

        /**
         * Keeps every LiveStreamingMed value except the bit rate and half-step motion vector index
         * 1.
         */
        public static class LiveStreamingHigh extends LiveStreamingMed{
            public LiveStreamingHigh(){
                setBitRate(1536000);
                setMvResolutionIndex(1);
            }
        }

        /**
         * Unlike LiveStreamingLowBandwidth this preset also stores w and h; for w = 1920 it picks
         * search range 64, I-frame frequency 60, motion vector index 1 and bit rate 5000 * 1000 =
         * 5000000.
         */
        public static class LiveStreamingPrioritizeSpeed extends LiveStreamingMed {
            public LiveStreamingPrioritizeSpeed(int w, int h) {
                setFrameRatex1000(30000);
                setDeblockIndex(1);
                setBFrameIndex(0);
                setSearchRange(w <= 1024 ? 32 : 64);
                setIFrameFrequency(w > 1920 ? 90 : 60);
                setMvResolutionIndex(w > 1280 ? 1 : 2);
                setTransformModeIndex(0);
                int bitrate = (w <= 320 ? 384 : (w <= 640 ? 1000 : (w <= 800 ? 1500 : (w <= 1024 ? 2000 : (w <= 1280 ? 2500 : (w <= 1440 ? 4000 : 5000))))));
                setBitRate(bitrate * 1000);
                setWidth(w);
                setHeight(h);
            }
        }
        /**
         * super(w, h) runs first, so these overrides replace the speed preset's values; for w =
         * 1280 it picks search range 128, transform index 0 and bit rate 5000000, with profile
         * HIGH_PROFILE and entropy mode 1.
         */
        public static class LiveStreamingPrioritizeQuality extends LiveStreamingPrioritizeSpeed {
            public LiveStreamingPrioritizeQuality(int w, int h) {
                super(w, h);
                setProfileIndex(TatvikH264Encoder.HIGH_PROFILE);
                setMipsVsQualityIndex(3);
                setSearchRange(w >= 1280 ? 128 : 64);
                setIFrameFrequency(30);
                setEntCodModeIndex(1);
                setMvResolutionIndex(2);
                setTransformModeIndex(w <= 1280 ? 0 : 1);
                int bitrate = (w <= 320 ? 512 : (w <= 640 ? 2000 : (w <= 800 ? 3000 : (w <= 1024 ? 4000 : (w <= 1280 ? 5000 : (w <= 1440 ? 7000 : 10000))))));
                setBitRate(bitrate * 1000);
            }
        }

        /**
         * Built on the speed preset; for w = 640 the frame rate is 24 * 1000 = 24000 and the
         * search range 64, for w = 1280 it is 15000 with range 128, and for w = 1920 the range is
         * 255 and the transform index 1.
         */
        public static class LiveStreamingPrioritizeFastMotion extends LiveStreamingPrioritizeSpeed {
            public LiveStreamingPrioritizeFastMotion(int w, int h) {
                super(w, h);
                setProfileIndex(TatvikH264Encoder.HIGH_PROFILE);
                setFrameRatex1000((w >= 800 ? 15 : 24) * 1000);
                setIFrameFrequency(30);
                setEntCodModeIndex(1);
                setMvResolutionIndex(2);
                setTransformModeIndex(w <= 1280 ? 0 : 1);
                setSearchRange(w < 1280 ? 64 : (w == 1280 ? 128 : 255));
                int bitrate = (w <= 320 ? 384 : (w <= 640 ? 1200 : (w <= 800 ? 1200 : (w <= 1024 ? 2000 : (w <= 1280 ? 5000 : (w <= 1440 ? 7000 : 10000))))));
                setBitRate(bitrate * 1000);
            }
        }
    }

 

   
    /**
     * Static helpers whose public entry point is videoConstructorInfo; the private methods scan
     * for 4-byte start codes and measure the NAL units between them.
     */
    final class Utils {
    	/**
    	 * The 4-byte length of the 00 00 00 01 start code, which the methods below skip.
    	 */
    	public static final int NAL_UNIT_START_CODE = 4;
    	
    	/**
    	 * Matches only the 4-byte 00 00 00 01 form, not the 3-byte 00 00 01 form, and reads index
    	 * through index + 3 without a bounds check, so an index within three bytes of the array's
    	 * end throws ArrayIndexOutOfBoundsException.
    	 */
    	private static boolean checkStartCode (byte[] buffer, int index)
    	{
    		if(    buffer[index+0] == 0x00 &&
    			      buffer[index+1] == 0x00 && 
                      buffer[index+2] == 0x00 && 
                      buffer[index+3] == 0x01)
    			return true;
    		else
    			return false;
    	}
    	
    	/**
    	 * Assumes a start code begins at startIndex and scans from the next byte to the next start
    	 * code or to length, then subtracts that leading start code; with a start code at 0 and
    	 * the next at 14 the size is 14 - 0 - 4 = 10.
    	 */
    	private static int getNextNALUnit (byte[] buffer, int startIndex, int length)
    	{
    		int index = startIndex + 1;
    		
    		// checkStartCode reads three bytes past each scanned index, so the array has to extend
    		// past length by that much for the scan to reach length without throwing.
    		while (index < length && checkStartCode(buffer, index) == false)
    		{
    			index++;
    		}
    		
    		int size = index - startIndex - NAL_UNIT_START_CODE;
    		
    		return size;
    	}
    	
        /**
         * Counts NAL units by hopping from start code to start code until length, each hop being
         * the unit size plus 4; with one 4-byte PPS from index 14 to length 22 it returns 1.
         */
        private static int getPPSNumber (byte[] buffer, int index, int length)
        {
            int numPPS = 0;
            while (index < length ) {
                int lSize = getNextNALUnit(buffer, index, length);
                index += lSize + NAL_UNIT_START_CODE;
                numPPS++;
            }
            return numPPS;
        }
        
    	/**
    	 * For a 22-byte input (start code, 10-byte SPS, start code, 4-byte PPS) it writes 2 + 10
    	 * SPS bytes, the count 1, then 2 + 4 PPS bytes and returns 19 bytes; the fixed 128-byte
    	 * work buffer means a larger result makes arraycopy throw.
    	 */
    	public static byte[] videoConstructorInfo(byte[] decSpecInfo, int decSpecInfoSize) {
    		int runningIndex = 0;
    		byte buffer[] = new byte[128];
      		int lSize = getNextNALUnit(decSpecInfo, runningIndex, decSpecInfoSize);
    		
    		buffer[0] = (byte) (lSize >> 8 & 0xff);
     		buffer[1] = (byte) (lSize & 0xff);
    		 // copy SPS	
	        System.arraycopy(decSpecInfo, runningIndex + NAL_UNIT_START_CODE, buffer, 2, lSize);
	        
    		// write position in the output buffer
    		int lIndex = 2 + lSize;
    		runningIndex += lSize + NAL_UNIT_START_CODE;

            // The PPS count is taken before the copy loop because it has to be written ahead of
            // the first PPS; being cast to a byte, only its low 8 bits are kept.
            int lppsnumber = getPPSNumber (decSpecInfo, runningIndex, decSpecInfoSize);
            buffer [lIndex++] = (byte)lppsnumber;
            // Encode the PPS
            while (lppsnumber > 0) {
            	lSize = getNextNALUnit(decSpecInfo, runningIndex, decSpecInfoSize);
        		buffer[lIndex] = (byte) (lSize >> 8 & 0xff);
         		buffer[lIndex + 1] = (byte) (lSize & 0xff);

     		 
         		// copy PPS	
        		System.arraycopy(decSpecInfo, runningIndex + NAL_UNIT_START_CODE, buffer, lIndex + 2, lSize);

                lIndex += 2 + lSize;
                runningIndex += lSize + NAL_UNIT_START_CODE;

            	lppsnumber--;
            }
            
            
            // Trims the 128-byte work buffer to the bytes actually written, so the result length
            // equals the final write position.
            byte videoHeaderBuffer[] = new byte[lIndex];
            
            System.arraycopy(buffer, 0, videoHeaderBuffer, 0, lIndex);
            
    		return videoHeaderBuffer;
    	}
    }
    
    /**
     * Repackages a buffer holding exactly one SPS and one PPS, each led by a start code, with the
     * PPS assumed to run to decSpecInfoSize; the constructor does all the work and the accessors
     * return the results.
     */
    final class NAL {
        private final byte _decInfo[];

        private final byte _lDecSpecInfo2[];
        private int _lDecSpecInfoSize2;

        public NAL(byte[] decSpecInfo, int decSpecInfoSize) {
            int i = 1;
            int lSize = 0;
            // Scanning starts at 1 so the start code at offset 0 is not matched; for the 22-byte
            // example above the match is at 14 and lSize is 10.
            while (i < decSpecInfoSize && (decSpecInfo[0 + i] != (byte) 0x00 || decSpecInfo[0 + i + 1] != (byte) 0x00 || decSpecInfo[0 + i + 2] != (byte) 0x00
                    || decSpecInfo[0 + i + 3] != 0x01)) // locating the start code that follows the SPS
            {
                i++;
            }
            lSize = i - Utils.NAL_UNIT_START_CODE; // remove start code
            
            _lDecSpecInfo2 = new byte[128];
            // copy SPS size
     		_lDecSpecInfo2[0] = (byte)((lSize >> 8) & 0xFF);
     		_lDecSpecInfo2[1] = (byte)(lSize & 0xFF);
     		// copy SPS 
    		System.arraycopy(decSpecInfo, Utils.NAL_UNIT_START_CODE, _lDecSpecInfo2, 2, lSize);
            _lDecSpecInfoSize2 = 0;
            _lDecSpecInfoSize2 += lSize;
            // query PPS
            int lIndex = 2 + lSize; 
            // For the 22-byte example this gives 22 - (4 + 10 + 4) = 4; with no second start code,
            // i reaches decSpecInfoSize, lSize is 4 bytes too large and the size goes negative,
            // making arraycopy throw.
            int lPpsSize = decSpecInfoSize - (Utils.NAL_UNIT_START_CODE + lSize + Utils.NAL_UNIT_START_CODE); // subtract the SPS and both start codes.
     		_lDecSpecInfo2[lIndex] = (byte)((lPpsSize >> 8) & 0xFF);
     		_lDecSpecInfo2[lIndex + 1] = (byte)(lPpsSize & 0xFF);
    		System.arraycopy(decSpecInfo, 2 * Utils.NAL_UNIT_START_CODE + lSize,  _lDecSpecInfo2, lIndex + 2, lPpsSize);	// skips both start codes.
            _lDecSpecInfoSize2 += lPpsSize;

            // The extra 4 counts the two 2-byte length fields, so the size equals the bytes used
            // in _lDecSpecInfo2, which holds SPS length, SPS, PPS length and PPS with no count
            // byte; 10 + 4 + 4 = 18 for the example.
            _lDecSpecInfoSize2 += 4;
            
            // One byte more than _lDecSpecInfo2's used length to make room for the PPS count
            // inserted after the SPS, giving the same 19-byte layout as Utils.videoConstructorInfo
            // for a single PPS.
            byte[] decInfo = new byte[_lDecSpecInfoSize2+1];
            // Copying SPS to decInfo
            System.arraycopy(_lDecSpecInfo2, 0, decInfo, 0, lSize+2);
            // Copying number of PPS
            decInfo[lSize+2] = 1;
            // Copying PPS to decInfo
            System.arraycopy(_lDecSpecInfo2, lSize+2, decInfo, lSize+3, 2+lPpsSize);
            
            this._decInfo = decInfo;
        }

        public byte[] decInfo() {
            return _decInfo;
        }

        /**
         * Returns the 128-byte field itself, so changes by a caller are visible here; only its
         * first lDecSpecInfoSize2 bytes are meaningful.
         */
        public byte[] lDecSpecInfo2() {
            return _lDecSpecInfo2;
        }

        public int lDecSpecInfoSize2() {
            return _lDecSpecInfoSize2;
        }
    }

}
