/*
 * Maps a card type name to a drawable and shows it in an ImageView. The lookup is a
 * case-insensitive chain of string comparisons. getTinyImageResourceIdForCreditCardType returns 0
 * for a null or unknown name, and the tiny setter uses that value to decide whether to touch the
 * view at all. The tiny setter also replaces the view's layout params with a fixed 20dp square
 * plus caller-given margins, while setImageResourceIdForCreditCardType only changes the drawable.
 */
package net.nordedex.helper;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quatalor.core.R;

public class ImageResourceLoader 
{
	/**
	 * Uses 5dp as the default margin on every side.
	 */
	public static void setTinyImageResourceIdForCreditCardType(ImageView imageView, String cardType)
	{
		setTinyImageResourceIdForCreditCardType(imageView, cardType, 5, 5, 5, 5);
	}
	
	/**
	 * A null view does nothing and a null type clears the drawable. For an unknown type the lookup
	 * returns 0, and both the drawable and the layout stay unchanged.
	 */
	public static void setTinyImageResourceIdForCreditCardType(ImageView imageView, String cardType, int dpLeftMargin, int dpTopMargin, int dpRightMargin, int dpBottomMargin)
	{
		if (imageView != null)
		{
			if (cardType == null)
			{
				imageView.setImageDrawable(null);
			}
			else
			{
				int resId = getTinyImageResourceIdForCreditCardType(cardType);
				if (resId != 0)
				{
					imageView.setImageResource(resId);
					
					ViewGroup.MarginLayoutParams margps = (ViewGroup.MarginLayoutParams)imageView.getLayoutParams();
					
					// New params are built rather than edited, so any size, weight or rules the
					// view had are dropped. Params of any type other than LinearLayout params are
					// replaced with RelativeLayout params. dp2px adds 0.5 before the int cast, so
					// at density 1.5 the 20dp side becomes 30.5 and then 30 pixels.
					if (margps instanceof LinearLayout.LayoutParams)
					{
						margps = new LinearLayout.LayoutParams((int)Utils.dp2px(imageView.getContext().getResources(), 20), (int)Utils.dp2px(imageView.getContext().getResources(), 20));
					}
					else
					{
						margps = new RelativeLayout.LayoutParams((int)Utils.dp2px(imageView.getContext().getResources(), 20), (int)Utils.dp2px(imageView.getContext().getResources(), 20));
					}

					// Each margin is converted the same way, e.g. the default 5dp at density 2.0
					// gives 10.5, which is cast to 10 pixels.
					margps.setMargins((int)Utils.dp2px(imageView.getContext().getResources(), dpLeftMargin),
							(int)Utils.dp2px(imageView.getContext().getResources(), dpTopMargin),
							(int)Utils.dp2px(imageView.getContext().getResources(), dpRightMargin),
							(int)Utils.dp2px(imageView.getContext().getResources(), dpBottomMargin));
					imageView.setLayoutParams(margps);
				}
			}
		}
	}
	
	/**
	 * Unlike the tiny setter, this does not recognise "Cash" and never changes layout params. For
	 * an unrecognised name it keeps whatever drawable the view already showed.
	 */
	public static void setImageResourceIdForCreditCardType(ImageView imageView, String cardType)
	{
		if (imageView != null)
		{
			if (cardType == null)
			{
				imageView.setImageDrawable(null);
			}
			else if (cardType.equalsIgnoreCase("American Express"))
			{
				imageView.setImageResource(R.drawable.creditcard_american_express);
			}
			else if (cardType.equalsIgnoreCase("Diners Club"))
			{
				imageView.setImageResource(R.drawable.creditcard_diners_club);
			}
			else if (cardType.equalsIgnoreCase("Discover")
					|| cardType.equalsIgnoreCase("D\u00e9couvrir"))
			{
				imageView.setImageResource(R.drawable.creditcard_discover);
			}
			else if (cardType.equalsIgnoreCase("JCB"))
			{
				imageView.setImageResource(R.drawable.creditcard_jcb);
			}
			else if (cardType.equalsIgnoreCase("Maestro"))
			{
				imageView.setImageResource(R.drawable.creditcard_maestro);
			}
			else if (cardType.equalsIgnoreCase("MasterCard"))
			{
				imageView.setImageResource(R.drawable.creditcard_mastercard);
			}
			else if (cardType.equalsIgnoreCase("Visa"))
			{
				imageView.setImageResource(R.drawable.creditcard_visa);
			}
			else if (cardType.equalsIgnoreCase("Dankort"))
			{
				imageView.setImageResource(R.drawable.creditcard_dankort);
			}
			else if (cardType.equalsIgnoreCase("Visa Electron"))
			{
				imageView.setImageResource(R.drawable.creditcard_visaelectron);
			}
			else if (cardType.equalsIgnoreCase("Laser"))
			{
				imageView.setImageResource(R.drawable.creditcard_laser);
			}
		}
	}
	
	/**
	 * Comparisons use equality ignoring case, not prefixes, so "visa" and "VISA" both match while
	 * "Visa Electron" never matches the earlier "Visa" branch.
	 */
	public static int getTinyImageResourceIdForCreditCardType(String cardType)
	{
		// 0 is the no-match value that the tiny setter tests for.
		int resId = 0;
		if (cardType != null)
		{
			if (cardType.equalsIgnoreCase("American Express"))
			{
				resId = R.drawable.creditcard_american_express;
			}
			else if (cardType.equalsIgnoreCase("Cash"))
			{
				resId = R.drawable.creditcard_cash;
			}
			else if (cardType.equalsIgnoreCase("Diners Club"))
			{
				resId = R.drawable.creditcard_diners_club;
			}
			else if (cardType.equalsIgnoreCase("Discover")
					|| cardType.equalsIgnoreCase("D\u00e9couvrir"))
			{
				resId = R.drawable.creditcard_discover;
			}
			else if (cardType.equalsIgnoreCase("JCB"))
			{
				resId = R.drawable.creditcard_jcb;
			}
			else if (cardType.equalsIgnoreCase("Maestro"))
			{
				resId = R.drawable.creditcard_maestro;
			}
			else if (cardType.equalsIgnoreCase("MasterCard"))
			{
				resId = R.drawable.creditcard_mastercard;
			}
			else if (cardType.equalsIgnoreCase("Visa"))
			{
				resId = R.drawable.creditcard_visa;
			}
			else if (cardType.equalsIgnoreCase("Dankort"))
			{
				resId = R.drawable.creditcard_dankort;
			}
			else if (cardType.equalsIgnoreCase("Visa Electron"))
			{
				resId = R.drawable.creditcard_visaelectron;
			}
			else if (cardType.equalsIgnoreCase("Laser"))
			{
				resId = R.drawable.creditcard_laser;
			}
		}
		
		return resId;
	}
}
