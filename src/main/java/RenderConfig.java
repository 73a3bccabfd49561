class RenderConfig {
    /** Scale of AlphaBlendRenderer's source pixels, 0..256; set by the renderer's alpha and dim state. */
    static int blendLevel = 256;
}
