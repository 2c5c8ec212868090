package app.dalnodor.android;

import android.widget.ImageView;

final class TvCatalogArt {
    TvCatalogArt() {}

    void bind(ImageView view, String path, String fallback) {}
    void bindFeature(ImageView view, String path, String fallback) {}
    void bindHero(ImageView view, String path) {}
    void bindBrand(ImageView view, String path) {}
    void unbind(ImageView view) {}
    void close() {}
}
