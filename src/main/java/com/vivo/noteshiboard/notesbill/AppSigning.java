/*
 * Computes fingerprints of an installed package's signing certificates: getSingInfo fetches the
 * signatures through getSignatures, then hashes each one with getSignatureString under the chosen
 * digest name, giving one lowercase hex string per signature.
 */
package com.vivo.noteshiboard.notesbill;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class AppSigning {

    public static final String MD5 = "MD5";

    public static final String SHA1 = "SHA1";

    public static final String SHA256 = "SHA256";

    /**
     * Returns one entry per signature, in order; an unrecognized type gives "error!" for each, and
     * a package that cannot be found makes getSignatures return null, so the loop throws, the
     * catch prints it and an empty list comes back.
     */
    public static ArrayList<String> getSingInfo(Context context, String pkgName, String type) {
        ArrayList<String> signList  = new ArrayList<String>();
        try {
            Signature[] signs = getSignatures(context, pkgName);
            for (Signature sign : signs) {
                String tem = "error!";
                if (MD5.equals(type)) {
                    tem = getSignatureString(sign, MD5);
                } else if (SHA1.equals(type)) {
                    tem = getSignatureString(sign, SHA1);
                } else if (SHA256.equals(type)) {
                    tem = getSignatureString(sign, SHA256);
                }

                Log.d("NotesCardView", "tem is " + tem);
                signList.add(tem);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return signList;
    }

    /**
     * Returns null rather than throwing when the package is not installed.
     */
    public static Signature[] getSignatures(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return packageInfo == null ? null : packageInfo.signatures;
    }

    public static String getSignatureString(Signature sig, String type) {
        byte[] signatureBytes = sig.toByteArray();
        String fingerprint = "error!";
        try {
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest != null) {
                byte[] digestBytes = digest.digest(signatureBytes);
                StringBuilder sb = new StringBuilder();
                for (byte digestByte : digestBytes) {
                    // OR-ing 0x100 forces three hex digits so the substring keeps a zero-padded
                    // pair, e.g. 0x0A becomes "10a" then "0a".
                    sb.append(Integer.toHexString((digestByte & 0xFF) | 0x100)
                            .substring(1, 3));
                }
                fingerprint = sb.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return fingerprint;
    }
}
