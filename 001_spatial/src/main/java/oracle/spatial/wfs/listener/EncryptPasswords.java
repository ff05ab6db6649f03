/*
 * Encrypts, in place, password attributes in a text file whose value starts with '!', skipping any
 * inside XML comments. encryptPasswordsFromFile reads the whole file into a StringBuilder.
 * encryptPasswords rewrites each marked value with ChecksumHelper.encAsc and drops the '!', which
 * is the character the scan looks for. The file is written back only when something changed.
 */
package oracle.spatial.wfs.listener;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import oracle.spatial.security.ChecksumHelper;

public class EncryptPasswords {

	private static final String END_XML_ATTRIBUTE="\"";
	private static final String END_XML_COMMENT_TAG="-->";
	private static final String BEGIN_XML_COMMENT_TAG="<!--";
	private static final String PASSWORD_LABEL_TO_ENCRYPT="password=\"!";
	
	
	private EncryptPasswords() {
		
	}

	/* Encrypts the passwords marked with '!' outside XML comments; returns true if anything changed */	
	private static boolean encryptPasswords(StringBuilder sb) {
		int fromIndex=0;
		int index=-1;
		int firstIndex=-1;
		int lastIndex=-1;
		int i, j;
		boolean modified=false;
		while ((index=sb.indexOf(PASSWORD_LABEL_TO_ENCRYPT,fromIndex))!=-1) {
			i=-1;
			// A marker counts as inside a comment when the last "<!--" before it has no "-->"
			// between that opener and the marker; i <= j means the comment closed first.
			if((i=sb.lastIndexOf(BEGIN_XML_COMMENT_TAG, index))!=-1) {
				j=-1;
				if((j=sb.lastIndexOf(END_XML_COMMENT_TAG, index))!=-1 && i <= j) {
						//skip password
				} else {
					// Resumes scanning after the "-->" that ends the enclosing comment.
					firstIndex=sb.indexOf(END_XML_COMMENT_TAG, i)+END_XML_COMMENT_TAG.length();
					// A comment left open (no "-->" after it) runs to the end: no later marker is outside it.
					if (firstIndex<=fromIndex)
						break;
					fromIndex=firstIndex;
						continue;
				}
			}
			modified=true;
			firstIndex=index+PASSWORD_LABEL_TO_ENCRYPT.length();
			lastIndex=sb.indexOf(END_XML_ATTRIBUTE, firstIndex);
			String pass=sb.substring(firstIndex,lastIndex);
			String encAll=ChecksumHelper.encAsc(pass);
			// Starts one character early so the '!' is overwritten while the closing quote stays.
			// For example, password="!secret" becomes password="" with the encrypted text between
			// the quotes.
			sb.replace(firstIndex-1, lastIndex, encAll);
			// firstIndex plus encAll's length lands one past the closing quote, and the comment
			// tag's length moves the scan three characters further.
			fromIndex=firstIndex+encAll.length()+END_XML_COMMENT_TAG.length();
		}
		return modified;
	}
	
	/* Encrypts the marked passwords in the given file in place */	
	public static void encryptPasswordsFromFile(String filename) throws IOException {
			StringBuilder sb=null;
			FileReader fr=null;
			FileWriter fw=null;
			try {
				
					File f=new File(filename);
					// Reads in the platform default charset, 4096 characters at a time. The reader
					// is closed before any write to the same file.
					sb=new StringBuilder((int)f.length());
					fr=new FileReader(f);
					char[] buffer=new char[4096];
					int read;
					while ((read=fr.read(buffer))!=-1) {
						sb.append(buffer,0,read);
					}
			} finally {
				if (fr!=null) {
					fr.close();
					fr=null;
				}
			}

			if (encryptPasswords(sb)) {
				try {
					// FileWriter truncates the file, then the whole modified buffer is written
					// back.
					fw=new FileWriter(filename);
					int buflen=sb.length();
					char[] buffer=new char[buflen];
					sb.getChars(0, buflen, buffer,0);
					fw.write(buffer,0,buflen);
				} finally {
					if (fw!=null) {
						fw.flush();
						fw.close();
						fw=null;
					}
				}
			}
	}
}
