/*
 * Classifies files by the trailing characters of their lower-cased names, then maps those classes
 * to the labels, icons and list names the app uses. getFiletypeByFilename and the two
 * designFileType methods run the per-category checks in a fixed order and return the first
 * category that matches, so each name gets one result. Every classifier except the isOffline and
 * isOnline ones writes the lower-cased name into the shared static field file before testing it.
 * getFileTypeText fetches a per-category list file from the connected storage over HTTP and
 * retries failed requests through the static counter count.
 */
package com.lorsara.Utilities;

import com.lorsara.cloud.R;
import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class TypeUtil {

	/**
	 * Categories returned by getFiletypeByFilename; UNKNOWN covers null, empty and unmatched
	 * names.
	 */
	public static enum FileType {
		UNKNOWN, DOC, VIDEO, AUDIO, PHOTO,APP
	}

	/**
	 * To get file type
	 * 
	 * @param file_name
	 * @return doc/video/audio/photo/app/unknown
	 */
	public static FileType getFiletypeByFilename(String file_name) {
		// Null and empty names are answered here because every checker below calls toLowerCase,
		// which would throw on null.
		if (file_name == null || file_name.isEmpty())
			return FileType.UNKNOWN;

		// Video Type
		if (isVideoTypeByFilenameExtension(file_name))
			return FileType.VIDEO;

		// Audio Type
		if (isMusicTypeByFilenameExtension(file_name))
			return FileType.AUDIO;

		// Doc Type
		if (isDocumentTypeByFilenameExtension(file_name))
			return FileType.DOC;

		// Photo
		if (isImageTypeByFilenameExtension(file_name))
			return FileType.PHOTO;
		
		// App
		if (isAppTypeByFilenameExtension(file_name))
			return FileType.APP;

		// Reached when no checker matched, for example "notes.zip" or "README".
		return FileType.UNKNOWN;
	}

	/**
	 * Scratch holder for the lower-cased name; each classifier overwrites it, so it only reflects
	 * the most recent call.
	 */
	static String file;
	// retry counter for getFileTypeText
	static int count = 0;
	/**
	 * To check if the file is video type by extension name.
	 * 
	 * @param file_name
	 *            file name
	 */
	public static boolean isVideoTypeByFilenameExtension(String file_name) {
		// Lower-casing makes the suffix tests case-insensitive, so "Clip.MP4" matches "mp4".
		file = file_name.toLowerCase();
		if (file.endsWith("mp4"))
			return true;

		if (file.endsWith("asf"))
			return true;

		if (file.endsWith("wmv"))
			return true;

		if (file.endsWith("3gp"))
			return true;

		if (file.endsWith("avi"))
			return true;

		if (file.endsWith("mkv"))
			return true;

		if (file.endsWith("mov"))
			return true;

		if (file.endsWith("mwv"))
			return true;

		if (file.endsWith("mpg"))
			return true;

		// Both "mpg" and "mpeg" are listed because neither suffix contains the other.
		if (file.endsWith("mpeg"))
			return true;

		return false;
	}

	/**
	 * To check if the file is image type by extension name.
	 * 
	 * @param file_name
	 *            file name
	 */
	public static boolean isImageTypeByFilenameExtension(String file_name) {
		file = file_name.toLowerCase();
		if (file.endsWith("bmp"))
			return true;

		if (file.endsWith("eps"))
			return true;

		if (file.endsWith("gif"))
			return true;

		if (file.endsWith("jpg"))
			return true;

		// Tested separately because "photo.jpeg" does not end with "jpg".
		if (file.endsWith("jpeg"))
			return true;

		if (file.endsWith("png"))
			return true;

		if (file.endsWith("tif"))
			return true;

		return false;
	}

	/**
	 * To check if the file is music type by extension name.
	 * 
	 * @param file_name
	 *            file name
	 */
	public static boolean isMusicTypeByFilenameExtension(String file_name) {
		file = file_name.toLowerCase();
		if (file.endsWith("wav"))
			return true;

		if (file.endsWith("mp3"))
			return true;

		if (file.endsWith("wma"))
			return true;

		if (file.endsWith("mid"))
			return true;

		if (file.endsWith("ogg"))
			return true;

		if (file.endsWith("xmf"))
			return true;
		
		if (file.endsWith("m4a"))
			return true;
		
		if (file.endsWith("aac"))
			return true;
		return false;
	}

	/**
	 * To check if the file is document type by extension name.
	 * 
	 * @param file_name
	 *            file name
	 */
	public static boolean isDocumentTypeByFilenameExtension(String file_name) {
		file = file_name.toLowerCase();
		if (file.endsWith("doc"))
			return true;
		
		// Needed because "report.docx" ends with "ocx", not "doc", so the test above misses it;
		// the same holds for pptx and xlsx below.
		if (file.endsWith("docx"))
			return true;

		if (file.endsWith("pdf"))
			return true;

		if (file.endsWith("ppt"))
			return true;

		if (file.endsWith("pptx"))
			return true;

		if (file.endsWith("xls"))
			return true;
		
		if (file.endsWith("xlsx"))
			return true;

		if (file.endsWith("rtf"))
			return true;

		if (file.endsWith("vcf"))
			return true;

		if (file.endsWith("txt"))
			return true;
		if (file.endsWith("pages"))
				return true;
		if (file.endsWith("numbers"))
			return true;
		if (file.endsWith("key"))
			return true;
		if (file.endsWith("htm"))
			return true;
		if (file.endsWith("html"))
			return true;
		return false;
	}
	/**
	 * Narrower checkers for a single format or family; each lower-cases into the shared field and
	 * tests only its own suffixes.
	 */
	public static boolean isDocTypeByFilenameExtension(String file_name) {
		file = file_name.toLowerCase();
		if (file.endsWith("doc"))
			return true;
		if (file.endsWith("docx"))
			return true;
		return false;
	}
	public static boolean isAppTypeByFilenameExtension(String file_name) {
		file = file_name.toLowerCase();
		if (file.endsWith("apk"))
			return true;
		return false;
	}
	public static boolean isPdfTypeByFilenameExtension(String file_name) {
		file = file_name.toLowerCase();
		if (file.endsWith("pdf"))
			return true;
		return false;
	}
	public static boolean isPptTypeByFilenameExtension(String file_name) {
		file = file_name.toLowerCase();
		if (file.endsWith("ppt"))
			return true;
		if (file.endsWith("pptx"))
			return true;
		return false;
	}
	public static boolean isXlsTypeByFilenameExtension(String file_name) {
		file = file_name.toLowerCase();
		if (file.endsWith("xls"))
			return true;
		if (file.endsWith("xlsx"))
			return true;
		return false;
	}
	public static boolean isJPGByFilenameExtension(String file_name) {
		file = file_name.toLowerCase();
		if (file.endsWith("jpg"))
			return true;
		return false;
	}
	/**
	 * Returns MUSIC, VIDEO, PICTURE or DOCUMENT, or an empty string when none of those four
	 * families match, so an apk name gives "". When several could match, music wins, then video,
	 * picture and document.
	 */
	public static String designFileTypeByFileName(String filename)
	{
		file = filename.toLowerCase();
		String filetypeget = "";
		// This test only screens out names that match no family; the else branch then picks the
		// family, so each checker can run twice.
		if(!(isMusicTypeByFilenameExtension(file)) && !(isVideoTypeByFilenameExtension(file)) &&
				!(isImageTypeByFilenameExtension(file))&& !(isDocumentTypeByFilenameExtension(file)))
		{
		
		}
		else
		{
			if(isMusicTypeByFilenameExtension(file))
			{
				filetypeget = filetypeget + "MUSIC";
			}
			else if(isVideoTypeByFilenameExtension(file))
			{
				filetypeget = filetypeget + "VIDEO";
			}
			else if(isImageTypeByFilenameExtension(file))
			{
				filetypeget = filetypeget + "PICTURE";
			}
			else if(isDocumentTypeByFilenameExtension(file))
			{
				filetypeget = filetypeget + "DOCUMENT";
			}
		}
		return filetypeget;
	}
	/**
	 * Keeps only the text after the last "/" before classifying: "/sdcard/Movies/Clip.MKV" gives
	 * "clip.mkv" and so "VIDEO". split drops trailing empty strings, so "/a/b/" yields "b".
	 */
	public static String designFileTypeByFilePath(String file_path)
	{
		String[] pathSegments = file_path.toLowerCase().split("/");
		file = pathSegments[pathSegments.length-1];
		String filetypeget ="";
		if(!(isMusicTypeByFilenameExtension(file)) && !(isVideoTypeByFilenameExtension(file)) &&
				!(isImageTypeByFilenameExtension(file))&& !(isDocumentTypeByFilenameExtension(file)))
		{
		
		}
		else
		{
			if(isMusicTypeByFilenameExtension(file))
			{
				filetypeget = filetypeget + "MUSIC";
			}
			else if(isVideoTypeByFilenameExtension(file))
			{
				filetypeget = filetypeget + "VIDEO";
			}
			else if(isImageTypeByFilenameExtension(file))
			{
				filetypeget = filetypeget + "PICTURE";
			}
			else if(isDocumentTypeByFilenameExtension(file))
			{
				filetypeget = filetypeget + "DOCUMENT";
			}
		}
		return filetypeget;
	}

	/**
	 * Picks an icon resource for a document name; txt and any unmatched name share the generic
	 * document icon.
	 */
	public static int docByDrawable(String file_name)
	{
		file = file_name.toLowerCase();
		if(file.endsWith("txt"))
		{
			return R.drawable.document;
		}
		else if(file.endsWith("doc") || file.endsWith("docx"))
		{
			return R.drawable.doc;
		}
		else if(file.endsWith("xls") || file.endsWith("xlsx"))
		{
			return R.drawable.sheet;
		}
		else if(file.endsWith("ppt") || file.endsWith("pptx"))
		{
			return R.drawable.slide;
		}
		else if(file.endsWith("pdf"))
		{
			return R.drawable.pdf;
		}
		else
		{
			return R.drawable.document;
		}
	}
	/**
	 * Maps a list or search screen name to the labels used by the designFileType methods;
	 * favourite searches count as MUSIC, and any other name gives an empty string. A null argument
	 * throws, because equals is called on it.
	 */
	public static String getFileListTypeByLayer(String listType)
	{
		String type = "";
		if (listType.equals("Document")
				|| listType.equals("SearchInDoc")) {
			type = "DOCUMENT";
		} else if (listType.equals("Video")
				|| listType.equals("SearchInVideo")) {
			type = "VIDEO";
		} else if (listType.equals("Music")
				|| listType.equals("SearchInMusic") || listType.equals("SearchInFavorite")) {
			type = "MUSIC";
		} else if (listType.equals("ListView") ||listType.equals("SearchInPhoto") || listType.equals("GridView")) {
			type = "PICTURE";
		}
		return type;
	}
	/**
	 * Returns the list file's text for typeList, or null when no USB path is set, every attempt
	 * fails, or the body is empty or starts with markup.
	 */
	public static String getFileTypeText(String typeList) {
		String fileText = null;
		String[] partitionSegments;
		String filelist = null;
		if(!(TransferAgent.mUsbPath.isEmpty()))
		{
			// Runs again on each retry, because retries re-enter this method from the top.
			TunnelUtil.open9000Tunnel();
			HttpClient httpClient = new DefaultHttpClient();
			partitionSegments = Config.partition.split("/");
			if(Config.user_mode.equals("guest"))
			{
				// Guest mode drops the last segment of the partition path, and only that, so
				// "/mnt/share" becomes "/mnt" and "/share/sharing/share" becomes "/share/sharing".
				String url = Config.partition.replaceFirst("(.*)" + Pattern.quote("/"+partitionSegments[partitionSegments.length-1]), "$1");
				// For example, typeList "Music" ends the URL with "music_list" under the
				// partition's parent folder.
				filelist = Config.downloadIP + url + "/.EnGenius_config/" + typeList.toLowerCase() +"_list";
			}
			else
				filelist = Config.downloadIP + Config.partition+"/.EnGenius_config/" + typeList.toLowerCase() +"_list";
			HttpPost httppost = new HttpPost(filelist);
			HttpResponse response = null;
			try
			{
				response = httpClient.execute(httppost);
				// Success resets the shared counter, so the next call again has its full set of
				// retries.
				count = 0;
			}
			catch(Exception e)
			{
				// retry up to two times
				if(count != 2)
				{
					// count is static, so the recursive call sees the new value: failures at
					// counts 0 and 1 retry, and the third failure finds 2, resets it and falls
					// through with response null, making three attempts in all.
					count++;
					return getFileTypeText(typeList);
				}
				count = 0;
			}
			HttpEntity resEntity;
			if(response == null)
				return null;
			else
				resEntity = response.getEntity();
			try {
				fileText = EntityUtils.toString(resEntity);

				// substring(0,1) cannot throw here, because the empty case is tested first and ||
				// short-circuits.
				if((fileText==null)||(fileText.equals(""))||(fileText.substring(0,1).equals("<")))
				{
					fileText = null;
				}
				else
				{
					// EntityUtils.toString falls back to ISO-8859-1 when the response names no
					// charset, so encoding back with it recovers the raw bytes, which are then
					// decoded as UTF-8.
					fileText = new String(fileText.getBytes("ISO-8859-1"), "UTF-8");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Releases the client's connections once the body has been read.
			httpClient.getConnectionManager().shutdown();
		}
		return fileText;
	}

	/**
	 * Same suffixes as isVideoTypeByFilenameExtension, but it uses a local variable and leaves the
	 * shared field untouched.
	 */
	public static boolean isOfflineVideo(String file_name) {
		String file = file_name.toLowerCase();
		if (file.endsWith("mp4"))
			return true;

		if (file.endsWith("asf"))
			return true;

		if (file.endsWith("wmv"))
			return true;

		if (file.endsWith("3gp"))
			return true;

		if (file.endsWith("avi"))
			return true;

		if (file.endsWith("mkv"))
			return true;

		if (file.endsWith("mov"))
			return true;

		if (file.endsWith("mwv"))
			return true;

		if (file.endsWith("mpg"))
			return true;

		if (file.endsWith("mpeg"))
			return true;

		return false;
	}
	/**
	 * Only mp4 counts as an online video.
	 */
	public static boolean isOnlineVideo(String file_name) {
		String file = file_name.toLowerCase();
		if (file.endsWith("mp4"))
			return true;

		return false;
	}
	/**
	 * A subset of the music suffixes that leaves out ogg and xmf.
	 */
	public static boolean isOfflineMusic(String file_name) {
		String file = file_name.toLowerCase();
		if (file.endsWith("wav"))
			return true;

		if (file.endsWith("mp3"))
			return true;

		if (file.endsWith("wma"))
			return true;

		if (file.endsWith("mid"))
			return true;

		if (file.endsWith("m4a"))
			return true;

		if (file.endsWith("aac"))
			return true;

		return false;
	}

}
