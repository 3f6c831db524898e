/*
 * Loads key-to-byte mappings once at class load from the classpath resource /keymaps/sshkeymap
 * into three maps chosen by state, and answers lookups for a key plus modifier mask. Each
 * non-blank line not starting with # holds key code, state and byte value separated by whitespace;
 * lookupKey returns 0 when nothing fits.
 */
package com.zentario.desktop.filetransfer.zmodem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SshKeymap {
	private static Logger LOG = LoggerFactory.getLogger(SshKeymap.class);
	private static Map<Integer, Byte> keyMapZero = new HashMap<>();
	private static Map<Integer, Byte> keyMapBit2 = new HashMap<>();
	private static Map<Integer, Byte> keyMapBit1 = new HashMap<>();
	
	static {
		LOG.info("加载ssh的keymap");
		InputStream is = SshKeymap.class.getResourceAsStream("/keymaps/sshkeymap");
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while((line=reader.readLine()) != null){
				if(line.isEmpty() || line.startsWith("#")){
					continue;
				}
				StringTokenizer st = new StringTokenizer(line);
				int keyCode = Integer.parseInt(st.nextToken());
				int state = Integer.parseInt(st.nextToken());
				byte value = Byte.parseByte(st.nextToken());
				// State 0 goes to keyMapZero; otherwise bit 0x2 is tested before 0x1, so state 3
				// lands only in keyMapBit2.
				if(state == 0){
					keyMapZero.put(keyCode, value);
				}else if((state & 0x2) > 0){
					keyMapBit2.put(keyCode, value);
				}else if((state & 0x1) > 0){
					keyMapBit1.put(keyCode, value);
				}
			}
		} catch (Exception e) {
			LOG.error("Load ssh's keymap error: " + e.getMessage(), e);
		} finally{
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private SshKeymap() { }
	
	public static byte lookupKey(int key, int modifiers) {
		if (key <= 0) {
			return 0;
		}
		// Masks 0 and 0x8 both use keyMapZero; mask 3 uses keyMapBit2 because bit 0x2 is tested
		// first; a mask like 0x4 matches no branch and returns 0.
		if (modifiers == 0 || modifiers == 0x8) {
			if (keyMapZero.containsKey(key)) {
				return keyMapZero.get(key);
			}
		} else if ((modifiers & 0x2) != 0) {
			if (keyMapBit2.containsKey(key)) {
				return keyMapBit2.get(key);
			}
		} else if ((modifiers & 0x1) != 0) {
			if (keyMapBit1.containsKey(key)) {
				return keyMapBit1.get(key);
			}
		}
		return 0;
	}
	
	/**
	 * for debug
	 */
	public static void printStats(String[] args){
		// Prints the three map sizes, then key 65 under masks 0 to 3 and 8; mask 3 resolves like 2
		// and mask 8 like 0.
		System.out.println(keyMapZero.size());
		System.out.println(keyMapBit2.size());
		System.out.println(keyMapBit1.size());
		
		//A
		System.out.println((char) lookupKey(65, 0));
		System.out.println((char) lookupKey(65, 1));
		System.out.println((char) lookupKey(65, 2));
		System.out.println((char) lookupKey(65, 3));
		
		System.out.println((char) lookupKey(65, 8));
	}
}
