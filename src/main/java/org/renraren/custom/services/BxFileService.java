package org.renraren.custom.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.renraren.server.api.IScope;

/**
 * The files of the recorded videos, under the application scope's folder (paths are relative to
 * it): the ffmpeg and ffprobe programs process them.
 */
public class BxFileService {
	private static long lastName;

	private static File getFile(IScope oScope, String sPath) throws IOException {
		return oScope.getResource(sPath).getFile();
	}

	/** Removes the file, or the folder with what is left in it. */
	public static boolean removeFile(IScope oScope, String sPath) {
		try (Stream<File> oFiles = Files.walk(getFile(oScope, sPath).toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile())) {
			return oFiles.allMatch(File::delete);
		} catch (IOException ex) {
			return false;
		}
	}

	/** Renames the file, replacing the destination. */
	public static boolean renameFile(IScope oScope, String sSrcPath, String sDstPath) {
		try {
			Files.move(getFile(oScope, sSrcPath).toPath(), getFile(oScope, sDstPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException ex) {
			System.out.println("[RAY error - BxFileService.renameFile] " + sSrcPath + ": " + ex);
			return false;
		}
	}

	/** Re-encodes the recorded FLV sSrcName of the folder into a playable FLV sDstName (H.264, AAC), then removes the recording. */
	public static boolean processVideo(IScope oScope, String sPath, String sSrcName, String sDstName) {
		return ffmpeg(oScope, sPath + sSrcName, sPath + sDstName, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-ar", "44100", "-f", "flv")
			&& removeFile(oScope, sPath + sSrcName);
	}

	/** Writes the video's first frame to NAME.jpg beside the video NAME.flv. */
	public static boolean createImage(IScope oScope, String sPath, String sName) {
		return ffmpeg(oScope, sPath + sName, sPath + baseName(sName) + ".jpg", "-frames:v", "1", "-q:v", "2");
	}

	/** Writes the first frame, 120 pixels wide, to NAME_thumb.jpg. */
	public static boolean createThumbnail(IScope oScope, String sPath, String sName) {
		return ffmpeg(oScope, sPath + sName, sPath + baseName(sName) + "_thumb.jpg", "-frames:v", "1", "-vf", "scale=120:-2", "-q:v", "3");
	}

	/** Writes the video as MPEG-1 (NAME.mpg) for download. */
	public static boolean createVideo(IScope oScope, String sPath, String sName) {
		return ffmpeg(oScope, sPath + sName, sPath + baseName(sName) + ".mpg", "-c:v", "mpeg1video", "-q:v", "4", "-r", "25", "-c:a", "mp2", "-ar", "44100", "-f", "mpeg");
	}

	/** @return the duration of the media file in milliseconds (as its FLV timestamps), 0 when unknown */
	public static Long getDuration(IScope oScope, String sPath) {
		try {
			String sDuration = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", getFile(oScope, sPath).getPath());
			return sDuration == null ? 0l : Math.round(Double.parseDouble(sDuration.trim()) * 1000);
		} catch (IOException | NumberFormatException ex) {
			return 0l;
		}
	}

	/** @return the size of the file in bytes, 0 when it is missing */
	public static Long getSize(IScope oScope, String sPath) {
		try {
			return getFile(oScope, sPath).length();
		} catch (IOException ex) {
			return 0l;
		}
	}

	/** @return a new file name: the current time in milliseconds, a later one than any given before */
	public static synchronized String generateName() {
		lastName = Math.max(lastName + 1, System.currentTimeMillis());
		return Long.toString(lastName);
	}

	private static String baseName(String sName) {
		return sName.contains(".") ? sName.substring(0, sName.lastIndexOf('.')) : sName;
	}

	private static boolean ffmpeg(IScope oScope, String sSrcPath, String sDstPath, String... aOptions) {
		try {
			String[] aCommand = Stream.of(new String[] {"ffmpeg", "-y", "-v", "error", "-i", getFile(oScope, sSrcPath).getPath()}, aOptions, new String[] {getFile(oScope, sDstPath).getPath()})
				.flatMap(Stream::of).toArray(String[]::new);
			return run(aCommand) != null;
		} catch (IOException ex) {
			return false;
		}
	}

	/** @return what the program printed, or null when it failed (its output is printed then) */
	private static String run(String... aCommand) throws IOException {
		Process oProcess = new ProcessBuilder(aCommand).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
		String sOutput = new String(oProcess.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (oProcess.waitFor() == 0) {
				return sOutput;
			}
		} catch (InterruptedException ex) {
			oProcess.destroy();
			Thread.currentThread().interrupt();
		}
		System.out.println("[RAY error - BxFileService] " + String.join(" ", aCommand) + " failed: " + sOutput.trim());
		return null;
	}
}
