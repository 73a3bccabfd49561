/*
 * Recolours an image by passing each pixel through a 3×3 matrix: filterRGB unpacks red, green and
 * blue, forms each output channel as a weighted sum of all three inputs using the nine coefficient
 * fields, clamps it to 0–255 and repacks it under the unchanged alpha byte.
 */
import java.awt.image.RGBImageFilter;

class ColorMatrixFilter extends RGBImageFilter {
   float redFromRed;
   float redFromGreen;
   float redFromBlue;
   float greenFromRed;
   float greenFromGreen;
   float greenFromBlue;
   float blueFromRed;
   float blueFromGreen;
   float blueFromBlue;

   public ColorMatrixFilter() {
      super();
      // Lets RGBImageFilter filter an indexed image's palette entries once instead of every pixel,
      // which holds because filterRGB ignores x and y.
      this.canFilterIndexColorModel = true;
   }

   public int filterRGB(int x, int y, int rgb) {
      int alpha = rgb & -16777216;
      float r = (float)((rgb & 16711680) >> 16);
      float g = (float)((rgb & '\uff00') >> 8);
      float bl = (float)(rgb & 255);
      float newR = r * this.redFromRed + g * this.redFromGreen + bl * this.redFromBlue;
      float newG = r * this.greenFromRed + g * this.greenFromGreen + bl * this.greenFromBlue;
      float newB = r * this.blueFromRed + g * this.blueFromGreen + bl * this.blueFromBlue;
      if (newR > 255.0F) {
         newR = 255.0F;
      }

      if (newG > 255.0F) {
         newG = 255.0F;
      }

      if (newB > 255.0F) {
         newB = 255.0F;
      }

      if (newR < 0.0F) {
         newR = 0.0F;
      }

      if (newG < 0.0F) {
         newG = 0.0F;
      }

      if (newB < 0.0F) {
         newB = 0.0F;
      }

      return alpha + ((int)newR << 16) + ((int)newG << 8) + (int)newB;
   }
}
