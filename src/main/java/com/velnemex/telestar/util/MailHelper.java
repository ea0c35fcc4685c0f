package com.velnemex.telestar.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hands a mail to the user's mail app: subject, html body and, when given, an image attachment.
 */
public class MailHelper {

	public static void sendMail(Context context, String subject, CharSequence body, Bitmap image) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/html");
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, body);
		if (body instanceof Spanned)
			email.putExtra(Intent.EXTRA_HTML_TEXT, Html.toHtml((Spanned) body));
		if (image != null) {
			// The mail app reads the attachment from a file it can reach.
			File file = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "image.jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				image.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent chooser = Intent.createChooser(email, subject);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
