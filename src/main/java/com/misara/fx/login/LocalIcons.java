/*
 * Supplies the login UI's shared visuals: FontAwesome glyphs sized and styled from the SIZE,
 * FX_FILL and FX_EFFECT strings, and classpath images named by ImageEnum. Each image loads once
 * into a static cache keyed by enum constant, so every later call returns that same Image.
 * getImageView wraps it in a fresh view each time.
 */
package com.misara.fx.login;

import de.jensd.fx.glyphs.GlyphIcon;
import de.jensd.fx.glyphs.GlyphsBuilder;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class LocalIcons {

    public static String SIZE = "1.5em";
    public static String FX_FILL = "-fx-fill: linear-gradient(white 0%, coral); ";
    public static String FX_EFFECT = "-fx-effect: dropshadow( one-pass-box , rgba(0,0,0,0.8) , 4 , 0.0 , 1 , 1 );";

    public static enum  ImageEnum {
        ICE_BG("/images/ice-bg-001.jpg"),
        LOGO1("/images/misara-logo.png");

        String path;

        private ImageEnum(String resourcePath) {
            path = resourcePath;
        }


    }

    public static GlyphIcon getCommonGlyphIcon(FontAwesomeIcon fontAwesomeIcon) {
        // The two style strings are joined with a space into one inline style, so changing the
        // public static strings affects only glyphs built afterwards.
        return GlyphsBuilder.create( FontAwesomeIconView.class )
                .glyph(fontAwesomeIcon)
                .size(SIZE)
                .style(String.format("%s %s", FX_FILL, FX_EFFECT))
                .build();
    }

    private static Map<ImageEnum, Image> resourceCache = new HashMap<>(5);

    public static Image getImage(ImageEnum imageEnum) {
        if (resourceCache.containsKey(imageEnum)) {
            return resourceCache.get(imageEnum);
        }
        Image i = new Image(LocalIcons.class.getResourceAsStream(imageEnum.path));
        resourceCache.put(imageEnum, i);
        return i;
    }

    public static ImageView getImageView(ImageEnum imageEnum) {
        return new ImageView(getImage(imageEnum));
    }

}
