// Stand-in for GalleryFinal's FunctionConfig: what the picker does with the chosen photo.
// There is no gallery screen here, so only cropping (to a centred square) has something to act on.
package cn.finalteam.galleryfinal;

public class FunctionConfig {
    final boolean cropSquare;

    private FunctionConfig(boolean cropSquare) {
        this.cropSquare = cropSquare;
    }

    public static class Builder {
        private boolean crop;
        private boolean cropSquare;

        /**
         * This stub ignores the size, like the edit and camera flags below; GalleryFinal applies
         * them in its picker.
         */
        public Builder setMutiSelectMaxSize(int maxSize) {
            return this;
        }

        public Builder setEnableEdit(boolean enable) {
            return this;
        }

        public Builder setEnableCrop(boolean enable) {
            crop = enable;
            return this;
        }

        public Builder setEnableCamera(boolean enable) {
            return this;
        }

        public Builder setCropSquare(boolean enable) {
            cropSquare = enable;
            return this;
        }

        public FunctionConfig build() {
            return new FunctionConfig(crop && cropSquare);
        }
    }
}
