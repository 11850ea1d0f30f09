/*
 * Reads a text file from the application's assets through the application singleton and returns
 * its lines joined, each followed by a newline.
 */
package jp.co.syrodex.secondscreen.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.syrodex.secondscreen.SecondScreenApplication_;

public class AssetsUtil {
	/**
	 * assets内のファイルの中身を文字列データとして取得する
	 * @param path path
	 * @return ファイルの中身の文字列データ
	 */
	public static String loadAsset(String path) {
		StringBuilder sb = new StringBuilder();
		
		InputStream is = null;
		BufferedReader br = null;
		try {
			try {
				is = SecondScreenApplication_.getInstance().getAssets().open(path);
				br = new BufferedReader(new InputStreamReader(is));
				for (String str = br.readLine(); str != null;) {
					sb.append(str).append("\n");
					str = br.readLine();
				}
			} finally {
				if (is != null) {
					is.close();
				}
				if (br != null) {
					br.close();
				}
			}
		} catch (Exception e) {
			// Any failure to open or read is printed and swallowed, so the caller gets the text
			// read so far, possibly an empty string.
			e.printStackTrace();
		}
		
		return sb.toString();
	}
}
