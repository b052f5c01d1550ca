/*
 * Keeps one AES key, derived from a password with PBKDF2, together with its salt and IV in static
 * fields that every method shares, and uses them to encrypt or decrypt note files, folder names
 * and short strings. initKey or unlock must run first; until then secretKey is null, isLocked
 * returns true and the stream openers refuse locked entries. exportKeyData packs the salt, the IV
 * and an encrypted check value into one string, which unlock later parses back. encryptTree and
 * decryptTree walk folders, rename entries to or from an encrypted name ending in ".locked", copy
 * file contents through cipher streams and carry a companion ".ini" file along.
 */
package ru.mivevan.notepad;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import ru.mivevan.notepad.lite.R;
import storage.FileEntry;
import util.FileUtils;

public final class FileCrypto {
	/**
	 * Null means locked; aesProcess and both stream openers read this key.
	 */
	public static SecretKeySpec secretKey;
	/**
	 * A 32-byte PBKDF2 salt, kept so that the same password derives the same key again after
	 * unlock.
	 */
	public static byte[] salt;
	/**
	 * A 16-byte IV (one AES block) reused for every encryption, so equal plaintexts under one key
	 * give equal ciphertexts; uniqueLockedName depends on this to find an existing encrypted name
	 * with findFile.
	 */
	public static byte[] iv;

	public static void initKey(String password) {
		// Salt and IV are created only when absent, so values just restored by unlock are kept and
		// the derived key matches the stored data.
		if (salt == null) {
			salt = new byte[32];
			new SecureRandom().nextBytes(salt);
		}

		if (iv == null) {
			iv = new byte[16];
			new SecureRandom().nextBytes(iv);
		}

		PBEKeySpec pbeKeySpec;
		// 100 PBKDF2 iterations producing 256 bits, which gives a 32-byte AES-256 key.
		pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, 100, 256);
		SecretKeyFactory factory;

		// Prepare the secret key specification for use with AES
		// encryption/decryption
		try {
			factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] keyBytes = factory.generateSecret(pbeKeySpec).getEncoded();
			secretKey = new SecretKeySpec(keyBytes, "AES");
		} catch (Exception e) {
			// Checked exceptions from the key factory, such as a missing algorithm, become
			// unchecked.
			throw new RuntimeException(e.getMessage(), e);
		}

	}

	/**
	 * Needs a key from initKey first, and the check text must be the password itself, because
	 * unlock decrypts it and compares it with the password entered.
	 */
	public static String exportKeyData(String checkingText) {
		// To check if provided password is correct or not
		byte[] checkingTextBytes = checkingText
				.getBytes(StandardCharsets.UTF_8);
		byte[] checkingTextEncrypted = aesProcess(checkingTextBytes, true);

		// URL-safe Base64 uses only letters, digits, '-' and '_', so the ']' separator cannot
		// appear inside a field, and unlock's split yields exactly three parts.
		return base64Encode(salt) + "]" + base64Encode(iv) + "]"
				+ base64Encode(checkingTextEncrypted);
	}

	public static boolean unlock(String password, String keyData) {
		String[] keys = keyData.split("]");

		// Any other shape is rejected before the current salt, IV or key is touched.
		if (keys.length != 3)
			return false;

		// Restore salt and IV from keyData; the key is derived from the password
		salt = base64Decode(keys[0]);
		iv = base64Decode(keys[1]);
		byte[] checkingTextEncrypted = base64Decode(keys[2]);

		// Decrypt encrypted checking text
		try {
			// initKey keeps the salt and IV restored above, since they are no longer null.
			FileCrypto.initKey(password);
			String checkingText = new String(aesProcess(
					checkingTextEncrypted, false), StandardCharsets.UTF_8);

			// With a wrong key, decryption usually fails on padding and ends in the catch; if it
			// happens to succeed, this comparison still rejects it.
			if (checkingText.equals(password)) {
				return true;
			}

			// else: wrong password

		} catch (Exception e) {
			// Assume wrong password.
		}

		// Any failure drops the salt, the IV and the key, so the class is left locked rather than
		// holding a key from a wrong password.
		clearKeys();
		return false;
	}
	

	/**
	 * After this, the next initKey generates a fresh salt and IV.
	 */
	public static void clearKeys() {
		iv = null;
		salt = null;
		secretKey = null;
	}

	public static boolean isLocked() {
		return secretKey == null;
	}



	/**
	 * Returns false for a null, missing or already locked entry and for a failed child or copy; a
	 * failing child stops the walk, so siblings handled before it stay encrypted while the folder
	 * keeps its old name.
	 */
	public static boolean encryptTree(Context context, FileEntry tree,
			boolean recursive) {
		if (tree == null)
			return false;

		if (!tree.exists())
			return false;

		if (App.isLocked(tree))
			return false;

		String oldName = tree.getName();
		String newName = uniqueLockedName(tree.parent, oldName, tree.isDirectory());

		DialogUtils.showDelayedMessage(newName);

		FileEntry newFile;
		if (tree.isDirectory()) {
			if (recursive) {
				FileEntry[] children = tree.listFiles();
				for (FileEntry child : children) {
					// A companion .ini is renamed together with its entry below
					if (App.isLocked(child) || child.getName().endsWith(".ini"))
						continue;
					if (!encryptTree(context, child, true)) {
						return false;
					}
				}
			}

			// The folder is renamed only after its children, which were listed under its original
			// name.
			tree.renameTo(newName);

		} else {
			// Files are not renamed in place: the content is copied into a new entry under the
			// locked name, and the stream openers add AES only to entries that App.isLocked
			// reports as locked.
			newFile = tree.parent.createFile("*/*", newName);

			try (InputStream in = openDecryptingInput(context, tree)) {
				try (OutputStream out = openEncryptingOutput(context,
						newFile)) {
					FileUtils.copy(in, out);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// On a copy error the partial new file is removed and the original is kept.
				newFile.delete();
				return false;
			}

			// The original is deleted only after both streams have closed.
			tree.delete();
		}

		// Rename .ini file
		FileEntry iniFile = tree.parent.findFile(oldName + ".ini");
		if (iniFile != null) {
			iniFile.renameTo(newName + ".ini");
		}

		return true;
	}

	/**
	 * The first candidate encrypts the name as given; later candidates number the decoded name.
	 * Because encryption is deterministic, findFile on an encrypted candidate detects a clash.
	 */
	public static String uniqueLockedName(FileEntry folder, String name,
			boolean isFolder) {

		String decodedName = decodeName(name, isFolder);
		String[] nameParts = FileUtils.splitName(decodedName, isFolder);

		String ext = nameParts[1];
		String bare = nameParts[0];

		String newName = encryptString(name) + ".locked";
		for (int i = 1; i < 100; i++) {
			if (folder.findFile(newName) == null) {
				break;
			}

			// For example, if splitName gives "notes" and ".txt", the first retry encrypts "notes
			// - 1.txt".
			String newDecodedName = bare + " - " + i + ext;
			newName = encryptString(newDecodedName) + ".locked";

		}
		return newName;
	}

	/**
	 * Returns false only for a null, missing or unlocked entry or a failed file copy; a
	 * RuntimeException is printed and still yields true, and the results of child calls are
	 * ignored.
	 */
	public static boolean decryptTree(Context context, FileEntry tree,
			ArrayList<FileEntry> changedEntries) {
		if (tree == null)
			return false;

		if (!tree.exists())
			return false;

		if (!App.isLocked(tree))
			return false;

		String oldName = tree.getName();
		String newName = null;

		try {
			// decodeName keeps the encoded name when it cannot decrypt it; getUniqueName then
			// avoids clashing with an existing entry.
			newName = decodeName(oldName, tree.isDirectory());
			newName = FileUtils.getUniqueName(tree.parent, newName, tree.isDirectory());
			DialogUtils.showDelayedMessage(newName);

			FileEntry newFile;
			if (tree.isDirectory()) {
				// A folder is renamed first, then its listing is decrypted entry by entry; the
				// folder enters changedEntries before its children do.
				tree.renameTo(newName);

				FileEntry[] files = tree.listFiles();

				if (changedEntries != null) {
					changedEntries.add(tree);
				}

				for (FileEntry child : files) {
					decryptTree(context, child, changedEntries);
				}
			} else {
				// The copy reads the locked source through the decrypting stream and writes to a
				// new entry under the plain name.
				newFile = tree.parent.createFile("*/*", newName);

				try (InputStream in = openDecryptingInput(context, tree)) {
					try (OutputStream out = openEncryptingOutput(context,
							newFile)) {
						FileUtils.copy(in, out);
					}

					// The locked file goes only once the plain copy is closed
					tree.delete();

					if (changedEntries != null)
						changedEntries.add(newFile);
				} catch (IOException e) {
					e.printStackTrace();
					newFile.delete();
					return false;
				}
			}

			// Rename associated .ini file
			FileEntry iniFile = tree.parent.findFile(oldName + ".ini");
			if (iniFile != null) {
				iniFile.renameTo(newName + ".ini");
			}
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}

		return true;
	}

	// decryptFolder is recursive
	public static boolean decryptFolder(Context context, FileEntry folder,
			ArrayList<FileEntry> changedEntries) {

		ArrayList<FileEntry> files = new ArrayList<>();
		collectEncrypted(folder, files);
		decryptAll(context, files, changedEntries);

		files.clear();
		// A second scan shows whether any entry was left encrypted after the pass.
		collectEncrypted(folder, files);

		// Return true if folder is fully decrypted (no encrypted entries left inside)
		return files.isEmpty();
	}

	// Deletes every encrypted entry inside the folder; entries already removed
	// together with a deleted parent folder are skipped
	public static void deleteEncrypted(FileEntry folder) {
		ArrayList<FileEntry> files = new ArrayList<>();
		collectEncrypted(folder, files);
		for (FileEntry file : files) {
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Pre-order walk: a locked folder is added before its own contents, and the search continues
	 * inside locked folders too.
	 */
	public static void collectEncrypted(FileEntry folder,
			ArrayList<FileEntry> files) {
		for (FileEntry file : folder.listFiles()) {

			if (App.isLocked(file))
				files.add(file);

			if (file.isDirectory()) {
				collectEncrypted(file, files);
			}
		}
	}
	


	public static boolean decryptAll(Context context,
			ArrayList<FileEntry> files, ArrayList<FileEntry> changedEntries) {
		boolean done = false;
		for (int i = 0; i < files.size(); i++) {
			// The call comes before "|| done", so every entry is processed even after one
			// succeeded; the result is true if any call succeeded.
			if (decryptTree(context, files.get(i), changedEntries) || done) {
				done = true;
			}
		}
		return done;
	}

	public static boolean encryptAll(Context context,
			ArrayList<FileEntry> files, boolean recursive) {
		boolean done = false;
		// Walks the list from last to first, with the same rule that every entry is attempted.
		for (int i = files.size() - 1; i >= 0; i--) {
			if (encryptTree(context, files.get(i), recursive) || done) {
				done = true;
			}
		}
		return done;
	}

	/**
	 * Needs secretKey to be set. BadPaddingException from a wrong key is a
	 * GeneralSecurityException, so decryption failures come out as RuntimeException, which unlock
	 * and decodeName catch.
	 */
	public static byte[] aesProcess(byte[] input, boolean encrypt) {
		try {
			Cipher cipher = Cipher
					.getInstance("AES/CBC/PKCS7PADDING");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					secretKey, new IvParameterSpec(iv));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("This is unconceivable!", e);
		}
	}

	public static byte[] base64Decode(String input) {
		// The URL-safe alphabet has no '/', so encoded names never split apart in decodePath;
		// decoding must use the same flags as base64Encode.
		return Base64.decode(input.getBytes(StandardCharsets.UTF_8),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	public static String base64Encode(byte[] input) {
		return new String(Base64.encode(input, Base64.URL_SAFE
				| Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
	}

	public static String decryptString(String input) {
		byte[] inputBytes = base64Decode(input);
		byte[] outputBytes = aesProcess(inputBytes, false);
		return new String(outputBytes, StandardCharsets.UTF_8);
	}

	/**
	 * UTF-8, then AES, then Base64: a 5-byte name pads to one 16-byte block, which encodes to 22
	 * characters without '=' padding.
	 */
	public static String encryptString(String input) {
		byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);
		byte[] outputBytes = aesProcess(inputBytes, true);
		return base64Encode(outputBytes);
	}

	public static String decodeName(String encodedName, boolean folder) {
		// Try to decode the name if it still contains ".locked" extension:
		if (encodedName.endsWith(".locked") && !isLocked()) {
			try {
				// replace removes every ".locked", so "Xyz.locked" becomes "Xyz" before
				// decryption.
				String newName = encodedName.replace(".locked", "");
				encodedName = decryptString(newName);
			} catch (RuntimeException ex) {
			}
			// Keep the encoded name if it cannot be decrypted

		}

		return TrashFragment.getNameWithoutDeleteMark(encodedName,
				folder);
	}

	public static String decodePath(String encodedPath) {
		if (isLocked()) {
			// Names cannot be decrypted while locked
			return encodedPath;
		}

		if (!encodedPath.contains("/")) {
			// Single name without folders
			return decodeName(encodedPath, false);
		}

		// Every part except the last is decoded as a folder, e.g. "/a/b.locked" splits into "",
		// "a" and "b.locked"; the empty part from the leading slash is skipped, so the result
		// starts with "/".
		String[] pathParts = encodedPath.split("/");

		StringBuilder decodedPath = new StringBuilder();

		for (int i = 0; i < pathParts.length; i++) {
			if (pathParts[i].isEmpty()) {
				continue;
			}

			// Every part except the last one is a folder
			decodedPath.append("/").append(
					decodeName(pathParts[i], i < pathParts.length - 1));
		}

		return decodedPath.toString();
	}
	
	/**
	 * Returns "" when either entry is missing or the folder is the root; a file is labelled by its
	 * parent folder.
	 */
	public static String getPathLabel(FileEntry root, FileEntry entry,
			boolean fullPath) {
		if (!entry.exists() || !root.exists()) {
			return "";
		}

		if (!entry.isDirectory()) {
			entry = entry.parent;
		}

		if (entry == root) {
			return "";
		}

		String name = decodeName(entry.getName(), true);

		if (name.endsWith(".locked")) {
			// Strips the 7-character ".locked" suffix when decoding left it in place.
			name = name.substring(0, name.length() - 7);
		}

		if (fullPath) {
			StringBuilder path = new StringBuilder(name);

			// Walks upward and prepends each ancestor, giving labels like "A > B > C", stopping at
			// the root or at a null parent.
			while (true) {
				entry = entry.parent;
				if (entry == root || entry == null) {
					break;
				}
				path.insert(0, " > ");
				path.insert(0, decodeName(entry.getName(), true));
			}
			name = path.toString();
		}
		return name;
	}

	public static String[] splitName(String fileName, boolean isDirectory) {
		return FileUtils.splitName(decodeName(fileName, isDirectory),
				isDirectory);
	}

	/**
	 * Returns null for a locked entry when no key is held, the plain stream for an unlocked entry,
	 * and otherwise a decrypting stream with its own Cipher built from the shared key and IV.
	 */
	public static InputStream openDecryptingInput(Context context, FileEntry file) {
		if (App.isLocked(file) && isLocked()) {
			// App is locked: Can't decrypt the file!
			return null;
		}

		InputStream in = FileUtils.openInputStream(context, file);

		if (!App.isLocked(file))
			return in;

		try {
			Cipher cipher = Cipher
					.getInstance("AES/CBC/PKCS7PADDING");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			return new CipherInputStream(in, cipher);

		} catch (GeneralSecurityException e) {
			throw new RuntimeException("This is unconceivable!", e);
		}
	}

	public static OutputStream openEncryptingOutput(Context context,
			FileEntry file) {

		// Opening the output stream happens after this check, so a locked file cannot be opened
		// for writing without a key.
		if (App.isLocked(file) && isLocked()) {
			// App is locked: Can't encrypt the file, and opening it would empty it
			return null;
		}

		OutputStream out = FileUtils.openOutputStream(context, file);

		if (!App.isLocked(file))
			return out;

		try {
			Cipher cipher = Cipher
					.getInstance("AES/CBC/PKCS7PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			return new CipherOutputStream(out, cipher);

		} catch (GeneralSecurityException e) {
			throw new RuntimeException("This is unconceivable!", e);
		}
	}

	/**
	 * A depth-first search that returns true at the first locked entry found anywhere below the
	 * folder.
	 */
	public static boolean isEncrypted(FileEntry folder) {
		if (!folder.isDirectory())
			return false;

		for (FileEntry file : folder.listFiles()) {
			if (App.isLocked(file))
				return true;
			if (file.isDirectory()) {
				if (isEncrypted(file))
					return true;
			}
		}
		return false;
	}

	/**
	 * Shows a toast and returns true so that the caller can abort the action.
	 */
	public static boolean denyIfEncrypted(Context context, FileEntry file) {
		if (isLocked() && App.isLocked(file)) {
			DialogUtils.showToast(context,
					context.getString(R.string.access_denied),
					Toast.LENGTH_SHORT);
			return true;
		}
		return false;
	}

	public static boolean denyIfChildEncrypted(Context context,
			FileEntry folder) {
		// isEncrypted scans the tree only while locked, because of the && short circuit.
		if (isLocked() && isEncrypted(folder)) {
			DialogUtils.showToast(context,
					context.getString(R.string.child_access_denied),
					Toast.LENGTH_SHORT);
			return true;
		}
		return false;
	}

}
