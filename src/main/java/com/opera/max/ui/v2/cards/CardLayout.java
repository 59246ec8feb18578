/*
 * A FrameLayout that inflates one shared card layout into itself from both constructors and keeps
 * references to its icon, message, two buttons and button bar for the setters. inflateLayout runs
 * inside the super constructor chain, so a subclass override executes before the subclass's own
 * field initializers.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import res.Ids;
import res.Layouts;

public abstract class CardLayout extends FrameLayout {
   protected View buttonBar;
   protected ImageView icon;
   protected TextView message;
   protected TextView primaryButton;
   protected TextView secondaryButton;

   public CardLayout(Context context) {
      super(context);
      this.inflateLayout(context);
   }

   public CardLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.inflateLayout(context);
   }

   /**
    * attachToRoot is true, so root is this view. A layout lacking one of these ids leaves that
    * field null.
    */
   protected void inflateLayout(Context context) {
      View root = LayoutInflater.from(context).inflate(Layouts.cardLayout, this, true);
      this.icon = (ImageView)root.findViewById(Ids.icon);
      this.message = (TextView)root.findViewById(Ids.message);
      this.secondaryButton = (TextView)root.findViewById(Ids.secondaryButton);
      this.primaryButton = (TextView)root.findViewById(Ids.primaryButton);
      this.buttonBar = root.findViewById(Ids.buttonBar);
   }

   /**
    * 0 and 8 are View.VISIBLE and View.GONE. Only the bar and the primary button change; the
    * secondary button keeps its own visibility.
    */
   public void setButtonsVisible(boolean visible) {
      int visibility;
      if (visible) {
         visibility = 0;
      } else {
         visibility = 8;
      }

      this.buttonBar.setVisibility(visibility);
      if (visible) {
         visibility = 0;
      } else {
         visibility = 8;
      }

      this.primaryButton.setVisibility(visibility);
   }

   /**
    * Takes a color resource id, resolved through ContextCompat, not a packed color value.
    */
   public void setIconTint(int colorResId) {
      this.icon.setColorFilter(ContextCompat.getColor(this.getContext(), colorResId));
   }

   public void setImage(int imageResId) {
      this.icon.setImageResource(imageResId);
   }

   public void setMessage(int messageResId) {
      this.message.setText(messageResId);
   }

   public void setPrimaryButtonText(CharSequence text) {
      this.primaryButton.setText(text);
   }

   public void setSecondaryButtonText(CharSequence text) {
      this.secondaryButton.setText(text);
   }

   /**
    * BufferType.SPANNABLE keeps the spans of text and allows them to be changed afterwards.
    */
   public void setStyledMessage(CharSequence text) {
      this.message.setText(text, TextView.BufferType.SPANNABLE);
   }
}
