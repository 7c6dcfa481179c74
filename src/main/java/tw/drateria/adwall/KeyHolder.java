/*
 * Lazily created singleton that decrypts an embedded value with CryptoUtil in its constructor and
 * hands it out as three substrings by index.
 */
package tw.drateria.adwall;

import tw.drateria.adwall.util.CryptoUtil;

public class KeyHolder {
	public static String placeholder = "";
	private static KeyHolder instance = null;
	private String parts[] = {"","",""};
	
	private KeyHolder() {
		decodeParts();
	}
	
	public static KeyHolder getInstance() {
		if (instance == null) {
			synchronized (KeyHolder.class) {
				if (instance == null) {
					instance = new KeyHolder();
				}
			}
		}
		return instance;
	}
	
	// Decrypts the embedded value and splits it into three parts of 32, 24 and 32 characters
	private void decodeParts() {
		String body = "457D217D0873F2E43DC37F68C58F5EB02878DB54DAC0F8ACD3621D3791FFB970F12FD1A1C61B6ED8EAA3F00167CDD461033E5E6813C4437A7D68566039BA491241B84A11A1348DC910E51C0EE6D705B7B33F0E736ECCA98D3AD6B9C60D60A2CC"; 
		String offset = "603551d0e06041488dec523f";
		String buff = CryptoUtil.decrypt(body, offset);
		// The parts are replaced only on an exact length of 88 (32+24+32); any other length keeps
		// the earlier three-element array.
		if(buff.length() == 88){
			parts = new String[] {
			buff.substring(0, 32),
			buff.substring(32, 56),
			buff.substring(56)
		};
		}
		
	}
	
	public String getPart(int idx) {
		// parts always has three elements, so an index of 3 or more triggers a fresh decode but
		// still returns ""; a negative index throws ArrayIndexOutOfBoundsException.
		if (idx >= parts.length) {
			decodeParts();
		}
		return idx >= parts.length ? "" : parts[idx];
	}
}
