/*
 * Static helpers with no state of their own: bundle packing of query-style strings and model
 * arrays, deletion of image files in the app files directory, dp, sp and pixel conversions, value
 * masking, keyboard hiding, and version and build text for diagnostics. addModelDataToBundle and
 * unwrapModelData agree on the "data" key, and deleteImage takes its file name from getFileName.
 */
package net.nordedex.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quatalor.browsersdk.Fillr;
import com.quatalor.core.BuildConfig;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.model.ModelBase;

import java.io.File;

import net.nordedex.DLog;
import net.nordedex.schema.Schema;
import net.nordedex.schema.Schema_;

public class Utils
{
	/**
	 * Turns "a=1&b=2" into a Bundle holding a="1" and b="2". Every pair needs an '=', or the [1]
	 * index throws. An empty value is kept, so "a=" gives a="". Anything after a second '=' is
	 * dropped, so "a=b=c" gives a="b".
	 */
	public static Bundle getBundle( String arguments )
	{
		String array[] = arguments.split( "&" );
		Bundle bundle = new Bundle();
		for( String eachString : array )
		{
			bundle.putString( eachString.split( "=", -1 )[0], eachString.split( "=", -1 )[1] );
		}
		return bundle;
	}

	/**
	 * Stores the varargs array under "data", the key unwrapModelData reads. A null bundle is
	 * ignored.
	 */
	public static void addModelDataToBundle( Bundle bundle, ModelBase... data )
	{
		if( bundle != null )
		{
			bundle.putParcelableArray( "data", data );
		}
	}

	/**
	 * Returns null when the bundle is null, has no "data" key, or holds a null or empty array.
	 * Otherwise it copies the elements into a ModelBase array, so every element must be a
	 * ModelBase or the cast throws.
	 */
	public static ModelBase[] unwrapModelData( Bundle bundle )
	{
		ModelBase[] data = null;
		if( bundle != null && bundle.containsKey( "data" ) )
		{
			Parcelable[] parcelles = bundle.getParcelableArray( "data" );
			if( parcelles != null && parcelles.length > 0 )
			{
				data = new ModelBase[ parcelles.length ];
				for( int i = 0; i < parcelles.length; i++ )
				{
					data[ i ] = (ModelBase) parcelles[ i ];
				}
			}
		}
		return data;
	}

	/**
	 * Deletes the file named id plus ".jpg" in the files directory, e.g. id "42" gives "42.jpg". A
	 * missing file is skipped, and the result of delete is ignored.
	 */
	public static void deleteImage( Context context, String id )
	{
		ContextWrapper cw = new ContextWrapper( context );
		File file = new File( cw.getFilesDir().getPath() + "/" + getFileName( id, false ) );

		if( file.exists() )
		{
			file.delete();
		}
	}

	/**
	 * With temp set, ".tmp" goes before the extension, so "42" becomes "42.tmp.jpg".
	 */
	private static String getFileName( String id, boolean temp )
	{
		String fileName = id;
		if( temp )
		{
			fileName += ".tmp";
		}

		fileName += ".jpg";
		return fileName;
	}

	/**
	 * Divides by densityDpi over the 160 dpi baseline. At 240 dpi the factor is 1.5, so 30 px
	 * gives 20 dp. Unlike dp2px, it does not use density and does not round.
	 */
	public static float convertPixelsToDp( float px, Context context )
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float dpi = metrics.densityDpi;
		return px / ( dpi / DisplayMetrics.DENSITY_DEFAULT );
	}

	/**
	 * Replaces leading characters with 'X'. A positive count masks that many, a negative count
	 * leaves its absolute value unmasked at the end, and zero masks everything. With "123456": 3
	 * gives "XXX456", -4 gives "XX3456", 0 gives "XXXXXX", 10 masks all six, and -10 gives a
	 * negative index, so nothing is masked. Null and empty values come back unchanged.
	 */
	public static String maskValuesIfNecessary( String value, int numberOfCharsToBeMasked )
	{
		String maskedValues = value;
		if( null != maskedValues && !maskedValues.equals( "" ) && maskedValues.length() > 0 )
		{
			int index = 0;

			if( numberOfCharsToBeMasked < 0 )
			{
				index = maskedValues.length() - Math.abs( numberOfCharsToBeMasked );
			}
			else if( numberOfCharsToBeMasked == 0 )
			{
				index = maskedValues.length();
			}
			else
			{
				index = numberOfCharsToBeMasked;
			}

			char[] xeChars = maskedValues.toCharArray();

			for( int i = 0; i < index; i++ )
			{
				// Stops counts larger than the string from indexing past its end.
				if( i < xeChars.length )
				{
					xeChars[ i ] = 'X';
				}
			}
			maskedValues = new String( xeChars );
		}

		return maskedValues;
	}

	/**
	 * The added 0.5 makes a later int cast round to nearest instead of truncating. The method
	 * itself returns an unrounded float.
	 */
	public static float dp2px( Resources resources, float dp )
	{
		final float scale = resources.getDisplayMetrics().density;
		return ( dp * scale + 0.5f );
	}

	/**
	 * Uses scaledDensity, which follows the user's font size setting, and does no rounding.
	 */
	public static float sp2px( Resources resources, float sp )
	{
		final float scale = resources.getDisplayMetrics().scaledDensity;
		return sp * scale;
	}

	/**
	 * Needs the focused view for its window token. With no focused view, nothing is hidden.
	 */
	public static void hideKeyboard( Activity activity )
	{
		if( activity != null )
		{
			View v = activity.getCurrentFocus();
			if( v != null )
			{
				( (InputMethodManager) activity
						.getSystemService( Context.INPUT_METHOD_SERVICE ) )
						.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
			}
		}
	}

	/**
	 * Two host package names get both the host app version and the embedded version, and any other
	 * host gets only the embedded version. If the package lookup fails, the result is an empty
	 * string.
	 */
	public static final String getFillrVersion( Context context )
	{
		String result = "";
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0 );
			if( "com.quatalor".equals( info.packageName )
					|| "com.quatalor.dolphin".equals( info.packageName ) )
			{
				result = "Fillr App Version: " + info.versionName + ", "
						+ "Fillr Embedded Version: "
						+ BuildConfig.VERSION_NAME;
			}
			else
			{
				result = "Fillr Embedded Version: "
						+ BuildConfig.VERSION_NAME;
			}
		}
		catch( PackageManager.NameNotFoundException nnfe )
		{
			ErrorReportHandler.reportException( nnfe );
			nnfe.printStackTrace();
		}

		return result;
	}

	/**
	 * Only one host package name reports the host's versionName. Every other host, including the
	 * second name accepted by getFillrVersion, gets BuildConfig.VERSION_NAME.
	 */
	public static final String getFillrVersionNumber( Context context )
	{
		String result = "";
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0 );
			if( "com.quatalor".equals( info.packageName ) )
			{
				result = info.versionName;
			}
			else
			{
				result = BuildConfig.VERSION_NAME;
			}
		}
		catch( PackageManager.NameNotFoundException nnfe )
		{
			ErrorReportHandler.reportException( nnfe );
			nnfe.printStackTrace();
		}

		return result;
	}

	/**
	 * The first three lines are fixed text. Each SDK line is appended before the next call, so an
	 * exception keeps the lines already added and skips the rest.
	 */
	public static final String getQaBuildInfo( Context context )
	{
		String info = "\n";

		info += "Endpoint: https://api.formfill.example" + '\n';
		info += "Flavour: fillrEmbedded" + '\n';
		info += "Variant: release" + '\n';

		try
		{
			info += ("Widget Version: " + Fillr.getInstance().getWidgetVersion())+'\n';
			info += ("Widget Source: " + Fillr.getInstance().getWidgetSource())+'\n';
			info += ("Dev Key: " + Fillr.getInstance().getDeveloperKey()) + '\n';
			info += ("Secret Key: " + Fillr.getInstance().getSecretKey()) + '\n';
			info += ("Fill Mode: " + Fillr.getInstance().getFillMode()) + '\n';
		}
		catch( Exception e )
		{
			ErrorReportHandler.reportException(e);
			DLog.d( "Could not reference com.quatalor.browsersdk package to retrieve build info." );
		}

		return info;
	}

	/**
	 * Returns null when no schema instance is available.
	 */
	public static String getSchemaVersion( Context context )
	{
		String version = null;
		Schema schema = Schema_.getInstance_( context );
		if( schema != null )
		{
			version = schema.getVersion();
		}

		return version;
	}
}
