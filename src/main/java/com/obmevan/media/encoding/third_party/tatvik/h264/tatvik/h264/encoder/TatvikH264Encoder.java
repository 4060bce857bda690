/*
 * Wraps a native H.264 encoder. Each constructor loads a platform-specific native library from a
 * list of candidate locations and throws if loading fails, so every instance that exists has its
 * natives loaded. Encoder settings live in plain Java fields; `configure` copies them in from a
 * `Config`, and the individual setters and getters read and write them. Init, encode, close and
 * decoder-spec retrieval are native methods. The two non-native encode overloads stamp the frame
 * with `System.nanoTime()` and delegate to the native overloads that take an explicit timestamp.
 */
package com.obmevan.media.encoding.third_party.tatvik.h264.tatvik.h264.encoder;

import com.obmevan.share.utils.os.OSSystemState;
import com.obmevan.share.utils.resources.NativeLoader;
import com.obmevan.share.utils.validate.Validate;

import java.io.File;
import java.util.logging.Logger;

public final class TatvikH264Encoder extends NativeLoader.LibraryMultiton implements H264Encoder
{
	//
	//***********************************************************************************************************
	// Fields :: Static
	//***********************************************************************************************************
	//
	public final static String NAME = TatvikH264Encoder.class.getSimpleName();

	public final static Logger LOGGER = Logger.getLogger(NAME);

	/**
	 * These are the H.264 profile_idc values for Baseline (66), Main (77) and High (100);
	 * `PROFILES` lists the three in that order.
	 */
	public final static int
		 BASELINE_PROFILE = 66
		,MAIN_PROFILE = 77
		,HIGH_PROFILE = 100
		,PROFILES[] = { BASELINE_PROFILE , MAIN_PROFILE , HIGH_PROFILE };

	/**
	 * Each level constant is the H.264 level_idc, which is the level number times ten; for
	 * example, `EL41` = 41 stands for level 4.1.
	 */
	public final static int
		 EL10 = 10
		,EL11 = 11
		,EL12 = 12

		,EL13 = 13
		,EL20 = 20
		,EL21 = 21

		,EL22 = 22
		,EL30 = 30
		,EL31 = 31

		,EL40 = 40
		,EL41 = 41
		,EL42 = 42

		,EL50 = 50
		,EL51 = 51
	;

	/**
	 * Holds all fourteen level constants in ascending order, from 10 up to 51.
	 */
	public static int LEVELS[] = { EL10 , EL11 , EL12 , EL13 , EL20 , EL21 ,
								   EL22 , EL30 , EL31 , EL40 , EL41 , EL42 ,
								   EL50 , EL51
	} ;

	/**
	 * Indices for the speed-versus-quality setting, numbered 0 to 3; `_mMipsVsQuality` holds one
	 * of them and defaults to `EHighMips`.
	 */
	public  final static int
		 EMaxMips = 0
		,EHighMips = 1
		,EMedMips = 2
		,ELowMips = 3
	;

	/**
	 * Eleven candidate search ranges in ascending order, from 8 to 255; the default
	 * `_mSearchRange` of 64 is one of them.
	 */
	public final static int SEARCH_RANGE[] = { 8 , 16 , 32 , 64 , 128 , 144 , 160 , 176 , 192 , 240 , 255 };

	/**
	 * Colorspace flags, each a distinct power of two from 0x1 to 0x200, passed as the `colorspace`
	 * argument of the encode methods; `VideoFrameEncoder` tags int-RGB frames with
	 * `RGBMODE_RGB32`.
	 */
	public final static int
		RGBMODE_RGB12 = 0x1,
		RGBMODE_RGB16 = 0x2,
		RGBMODE_RGB24 = 0x4,
		RGBMODE_RGB32 = 0x8,
		RGBMODE_RGB15 = 0x10,
		RGBMODE_YUV420 = 0x20,
		RGBMODE_YUYV = 0x40,
		RGBMODE_YUV12 = 0x80,
		RGBMODE_UYVY  = 0x100,
		RGBMODE_YUVA420  = 0x200
	;

	//
	//***********************************************************************************************************
	// Fields :: Private
	//***********************************************************************************************************
	//
	private long _mHandle;

	/**
	 * Default luma width and height are 1280x1024. `VideoFrameEncoder.canEncode` compares incoming
	 * image dimensions against the values these fields hold.
	 */
	private int _mLumaWidth = 1280;

	private int _mLumaHeight = 1024;

	private int _mIFrameFreq = 10;

	/**
	 * Defaults to 100 * 1024 = 102400. `VideoFrameEncoder` also uses this number as the byte
	 * length of its output buffer and as the maximum output size passed to each encode call.
	 */
	private int _mBitRate = 100 * 1024;

	/**
	 * Frame rate scaled by 1000 to keep it an integer: 30000 means 30 fps, and 29.97 fps would be
	 * 29970.
	 */
	private int _mFrameRatex1000 = 30 * 1000;

	private int _mProfile = BASELINE_PROFILE;

	private int _mLevel = EL41;

	/**
	Controls the trade-off between encoder speed and quality.

	Example values:

	#0 --> EMaxMips
	#1 --> EHighMips
	#2 --> EMedMips
	#3 --> ELowMips
	*/
	private int _mMipsVsQuality = EHighMips;

	/**
	 * Read and written only through `getDeblockIndex`/`setDeblockIndex`; defaults to 0.
	 */
	private int _mDeblockDisable = 0;

	/**
	2-value parameter where

		#0 --> cavlc
		#1 --> cabac
	*/
	private int _mEntropyCodingMode = 1;

	private int _mField = 0;

	/**
	 * Defaults to 8; `setSlice` stores its argument here unchanged.
	 */
	private int _mNumberOfSlices = 8;

	private int _mNumberOfBFrames = 0;

	private int _mTransform8x8mode = 0;

	/**
	 * Stored as given; the setter does not check that the value is one of the `SEARCH_RANGE`
	 * entries.
	 */
	private int _mSearchRange = 64;

	private int _mMVResln = 2;

	/**
	The timestamp in nanoseconds
	that is used for the last processed frame.
	*/
	private long _mTimeStamp;
	//
	//***********************************************************************************************************
	// Constructors
	//***********************************************************************************************************
	//
	/**
	<em>Throws a {@code RuntimeException} in the case
	libraries cannot be loaded based on the following resource names:</em>
	<ul>
		<li>{@code "/natives/" + encoderDefaultLibName()}</li>
		<li>{@code OSSystemState.getOSTempDir() + File.separator + encoderDefaultLibName() }</li>
	</ul>
	*/
	public TatvikH264Encoder()
	{
		// Candidates are tried in order: the bundled `/natives/` resource first, then the same
		// file name in the OS temp directory. The constructor throws when `load` reports failure.
		boolean loaded = load(new String[]
		{
			 "/natives/" + encoderDefaultLibName()
			,OSSystemState.getOSTempDir() + File.separator + encoderDefaultLibName()
		});

		if (!loaded) {
			throw new RuntimeException("Cannot load natives for Tatvik h264 encoder.");
		}
	}

	/**
	Allows the client program to <em>select the library to be used at runtime</em>.

	@param customLibPath may be null
	@param customLibName may be null

	Starts looking for the library using {@code customLibPath/customLibName}
	*/
	public TatvikH264Encoder(String customLibPath, String customLibName)
	{
		// The first candidate is the joined custom path only when `Validate.isValid` accepts both
		// arguments; otherwise it is null. The second candidate becomes "/natives/null" when
		// `customLibName` is null, because Java string concatenation renders null as "null". The
		// default locations come last.
		boolean loaded = load(new String[]
		{
			 Validate.isValid(customLibPath, customLibName) ? customLibPath + File.separator + customLibName : null
			,"/natives/" + customLibName
			,"/natives/" + encoderDefaultLibName() /*default name*/
			,OSSystemState.getOSTempDir() + File.separator + encoderDefaultLibName() /*default resource path*/
		});

		if (!loaded) {
			throw new RuntimeException("Cannot load natives for Tatvik h264 encoder.");
		}
	}
	//
	//***********************************************************************************************************
	// Methods :: H264Encoder Interface
	//***********************************************************************************************************
	//
	@Override
	public void configure(H264Encoder.Config config)
	{
		// Copies fifteen settings from the config, one setter each. Every setter only assigns a
		// field, so the order here does not matter, and nothing is sent to the native side until
		// `TatvikH264EncoderInit` is called.
		this.setWidth(config.getWidth());
		this.setHeight(config.getHeight());
		this.setBitRate(config.getBitRate());
		this.setIFrameFrequency(config.getIFrameFrequency());
		this.setFrameRatex1000(config.getFrameRatex1000());
		this.setLevel(config.getLevel());
		this.setSlice(config.getSlice());
		this.setProfileIndex(config.getProfile());
		this.setMipsVsQualityIndex(config.getMipsVsQualityIndex());
		this.setDeblockIndex(config.getDeblockIndex());
		this.setEntCodModeIndex(config.getEntCodModeIndex());
		this.setSearchRange(config.getSearchRange());
		this.setBFrameIndex(config.getBFrameIndex());
		this.setTransformModeIndex(config.getTransformModeIndex()); 
		this.setMvResolutionIndex(config.getMvResolutionIndex());
	}

    /**
     * Uses `System.nanoTime()` as the frame timestamp; that clock is monotonic with an arbitrary
     * origin, so values are only comparable within one JVM run.
     */
    public int TativkH264EncoderEncode(int[] inBuffer, byte[] outFrame, int outFrameSize, int colorspace) {
        return TativkH264EncoderEncode(inBuffer, outFrame, outFrameSize, colorspace, System.nanoTime());
    }

    /**
     * Byte-array counterpart of the overload above, with the same `nanoTime` stamping.
     */
    public int TativkH264EncoderEncodeBytes(byte[] inBuffer, byte[] outFrame, int outFrameSize, int colorspace) {
        return TativkH264EncoderEncodeBytes(inBuffer, outFrame, outFrameSize, colorspace, System.nanoTime());
    }

    /**
     * `VideoFrameEncoder` stamps each encoded chunk with this value rather than with the input
     * frame's timestamp. No Java statement in this class assigns `_mTimeStamp`.
     */
    @Override
	public long getFrameTimeStamp()
	{
		return _mTimeStamp;
	}

	@Override
	public int getWidth()
	{
		return _mLumaWidth;
	}

	@Override
	public void setWidth(int width)
	{
		_mLumaWidth = width;
	}

	@Override
	public int getHeight()
	{
		return _mLumaHeight;
	}

	@Override
	public void setHeight(int height)
	{
		_mLumaHeight = height;
	}

	@Override
	public int getBitRate()
	{
		return _mBitRate;
	}

	@Override
	public void setBitRate(int bitRate)
	{
		_mBitRate = bitRate;
	}

	@Override
	public int getIFrameFrequency()
	{
		return _mIFrameFreq;
	}

	@Override
	public void setIFrameFrequency(int iFrameFreq)
	{
		_mIFrameFreq = iFrameFreq;
	}

	@Override
	public int getFrameRatex1000()
	{
		return _mFrameRatex1000;
	}

	@Override
	public void setFrameRatex1000(int frameRatex1000)
	{
		_mFrameRatex1000 = frameRatex1000;
	}

	@Override
	public int getLevel()
	{
		return _mLevel;
	}

	@Override
	public void setLevel(int level)
	{
		_mLevel = level;
	}

	@Override
	public int getSlice()
	{
		return _mNumberOfSlices;
	}

	@Override
	public void setSlice(int sliceIndex)
	{
		_mNumberOfSlices = sliceIndex;
	}

	@Override
	public int getProfile()
	{
		return _mProfile;
	}

	@Override
	public void setProfileIndex(int profile)
	{
		_mProfile = profile;
	}

	@Override
	public int getMipsVsQualityIndex()
	{
		return _mMipsVsQuality;
	}

	@Override
	public void setMipsVsQualityIndex(int mipsVsQualityIndex)
	{
		_mMipsVsQuality = mipsVsQualityIndex;
	}

	@Override
	public int getDeblockIndex()
	{
		return _mDeblockDisable;
	}

	@Override
	public void setDeblockIndex(int deblockIndex)
	{
		_mDeblockDisable = deblockIndex;
	}

	@Override
	public int getEntCodModeIndex()
	{
		return _mEntropyCodingMode;
	}

	@Override
	public void setEntCodModeIndex(int entCodModeIndex)
	{
		_mEntropyCodingMode = entCodModeIndex;
	}

	@Override
	public int getSearchRange()
	{
		return _mSearchRange;
	}

	@Override
	public void setSearchRange(int searchRange)
	{
		_mSearchRange = searchRange;
	}

	@Override
	public int getBFrameIndex()
	{
		return _mNumberOfBFrames;
	}

	@Override
	public void setBFrameIndex(int bFrameIndex)
	{
		_mNumberOfBFrames = bFrameIndex;
	}

	@Override
	public int getTransformModeIndex()
	{
		return _mTransform8x8mode;
	}

	@Override
	public void setTransformModeIndex(int transformModeIndex)
	{
		_mTransform8x8mode = transformModeIndex;
	}

	@Override
	public int getMvResolutionIndex()
	{
		return _mMVResln;
	}

	@Override
	public void setMvResolutionIndex(int mvResolutionIndex)
	{
		_mMVResln = mvResolutionIndex;
	}
	//
	//***********************************************************************************************************
	// Methods :: H264Encoder Interface :: Native Delegate
	//***********************************************************************************************************
	//
	@Override
	public native int TatvikH264EncoderInit();

	/**
	 * `VideoFrameEncoder` treats the returned int as the number of encoded bytes written into
	 * `outFrame`, and any value <= 0 as a failure.
	 */
	@Override
	public native int TativkH264EncoderEncode(int[] inBuffer, byte[] outFrame, int outFrameSize, int colorspace, long frameTimeStamp);

	@Override
	public native int TativkH264EncoderEncodeBytes(byte[] inBuffer, byte[] outFrame, int outFrameSize, int colorspace, long frameTimeStamp);

	@Override
	public native int TatvikH264EncoderClose();

	/**
	 * `VideoFrameEncoder` uses the return value as the number of valid bytes written into
	 * `decspecinfo`.
	 */
	@Override
	public native int TatvikH264EncoderGetDecoderSpecInfo(byte[] decspecinfo, int decspecinfoSize);
	//
	//***********************************************************************************************************
	// Static Methods :: Utilities
	//***********************************************************************************************************
	//
    private static String encoderDefaultLibName() {
        // Chosen by OS and JVM bitness: Windows picks the 64- or 32-bit .dll, macOS always uses
        // the single .dylib, and any other OS picks the 64- or 32-bit .so. For example, a 64-bit
        // JVM on Linux loads libTatvikH264Encoder64.so.
        return OSSystemState.isWindows()
                ? (OSSystemState.isJVMArch64() ? "libTatvikH264Encoder64.dll" : "libTatvikH264Encoder32.dll")
                : (OSSystemState.isMac() ? "TatvikH264Encoder.dylib" : (OSSystemState.isJVMArch64() ? "libTatvikH264Encoder64.so" : "libTatvikH264Encoder32.so"));
    }
}
