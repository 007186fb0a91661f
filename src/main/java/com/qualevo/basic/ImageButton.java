/*
 * Makes a button drawn only by images. The normal, pressed and disabled states each get an icon
 * loaded from a classpath resource path, and the border, focus outline, content fill and margins
 * are all turned off.
 */
package com.qualevo.basic;

import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public final class ImageButton extends JButton {

	private ImageIcon[] icon = new ImageIcon[3];

	/**
	 * 
	 * @param defaultIcon 默认图片
	 * @param pressedIcon 点击图片
	 */
	public ImageButton(String defaultIcon, String pressedIcon, String disabledIcon) {
		setImageButton(defaultIcon, pressedIcon, disabledIcon);
	}

	/**
	 * 
	 * @param text 提示信息
	 * @param defaultIcon 默认图片
	 * @param pressedIcon 点击图片
	 */
	public ImageButton(String text, String defaultIcon, String pressedIcon, String disabledIcon) {
		this.setToolTipText(text);
		setImageButton(defaultIcon, pressedIcon, disabledIcon);
	}

	public void setImageButton(String defaultIcon, String pressedIcon, String disabledIcon) {
		icon[0] = new ImageIcon(ImageButton.class.getResource(defaultIcon));
		icon[1] = new ImageIcon(ImageButton.class.getResource(pressedIcon));
		icon[2] = new ImageIcon(ImageButton.class.getResource(disabledIcon));
		
		this.setBorderPainted(false);
		this.setFocusPainted(false);
		this.setContentAreaFilled(false);
		
		// The size comes from the normal image, though a layout manager may still resize the
		// button.
		this.setSize(icon[0].getImage().getWidth(null), icon[0].getImage().getHeight(null));

		this.setIcon(icon[0]);
		this.setPressedIcon(icon[1]);
		this.setDisabledIcon(icon[2]);

		this.setMargin(new Insets(0, 0, 0, 0));
	}

}
