/*
 * Holds a fixed lookup from a pack format number to that format's built-in shader include files
 * and the identifiers each file declares, stored as Include records. Keys are exact format
 * numbers, not ranges, so a format between two listed ones, such as 14, has no entry and
 * BY_FORMAT.get returns null. Later formats add files: 63 adds dynamictransforms.glsl and
 * globals.glsl, 75 adds animation_sprite.glsl and chunksection.glsl, 84 adds sample_lightmap.glsl,
 * and 97 adds terrainglobals.glsl and texture_sampling.glsl. Every imports set is empty, and one
 * name, such as ModelViewMat, can appear in several files of one format.
 */
package ai.resourcepack.ui.libs.common.shader;

import java.util.Map;
import java.util.Set;

/**
 * Catalog of Minecraft's built-in shader include files and the identifiers
 * each one declares, for every supported pack format.
 */
final class VanillaIncludes {

    /**
     * The class only carries the static BY_FORMAT table, so the private constructor keeps other
     * code from creating instances. BY_FORMAT is built with Map.ofEntries and Set.of, so two
     * things follow. A repeated format key, a repeated filename within one format, or a repeated
     * identifier within one set throws IllegalArgumentException when the class initializes. The
     * finished maps and sets also reject any change with UnsupportedOperationException, so new
     * formats, files or names must be added in the source table itself.
     */
    private VanillaIncludes() {}

    /**
     * Per-format include table: filename → set of symbols that file
     * defines.
     */
    static final Map<Integer, Map<String, Include>> BY_FORMAT = Map.ofEntries(
        Map.entry(13, Map.ofEntries(
            Map.entry("fog.glsl", new Include(Set.of("fog_distance", "linear_fog", "linear_fog_fade"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of("minecraft_mix_light", "minecraft_sample_lightmap"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of("projection_from_position"), Set.of()))
        )),
        Map.entry(15, Map.ofEntries(
            Map.entry("fog.glsl", new Include(Set.of("fog_distance", "linear_fog", "linear_fog_fade"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of("minecraft_mix_light", "minecraft_sample_lightmap"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of("projection_from_position"), Set.of()))
        )),
        Map.entry(18, Map.ofEntries(
            Map.entry("fog.glsl", new Include(Set.of("fog_distance", "linear_fog", "linear_fog_fade"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of("minecraft_mix_light", "minecraft_sample_lightmap"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of("projection_from_position"), Set.of()))
        )),
        Map.entry(22, Map.ofEntries(
            Map.entry("fog.glsl", new Include(Set.of("fog_distance", "linear_fog", "linear_fog_fade"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of("minecraft_mix_light", "minecraft_sample_lightmap"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of("projection_from_position"), Set.of()))
        )),
        Map.entry(32, Map.ofEntries(
            Map.entry("fog.glsl", new Include(Set.of("fog_distance", "linear_fog", "linear_fog_fade"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of("minecraft_mix_light", "minecraft_sample_lightmap"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of("projection_from_position"), Set.of()))
        )),
        Map.entry(34, Map.ofEntries(
            Map.entry("fog.glsl", new Include(Set.of("fog_distance", "linear_fog", "linear_fog_fade"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of("minecraft_mix_light", "minecraft_sample_lightmap"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of("projection_from_position"), Set.of()))
        )),
        Map.entry(42, Map.ofEntries(
            Map.entry("fog.glsl", new Include(Set.of("fog_distance", "linear_fog", "linear_fog_fade"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of("minecraft_mix_light", "minecraft_sample_lightmap"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of("projection_from_position"), Set.of()))
        )),
        Map.entry(46, Map.ofEntries(
            Map.entry("fog.glsl", new Include(Set.of("fog_distance", "linear_fog", "linear_fog_fade"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of("minecraft_mix_light", "minecraft_sample_lightmap"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of("projection_from_position"), Set.of()))
        )),
        Map.entry(55, Map.ofEntries(
            Map.entry("fog.glsl", new Include(Set.of("fog_distance", "linear_fog", "linear_fog_fade"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of("minecraft_mix_light", "minecraft_sample_lightmap"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of("projection_from_position"), Set.of()))
        )),
        Map.entry(63, Map.ofEntries(
            Map.entry("dynamictransforms.glsl", new Include(Set.of(
                "ColorModulator", "DynamicTransforms", "LineWidth",
                "ModelOffset", "ModelViewMat", "TextureMat"), Set.of())),
            Map.entry("fog.glsl", new Include(Set.of(
                "Fog", "FogCloudsEnd", "FogColor",
                "FogEnvironmentalEnd", "FogEnvironmentalStart",
                "FogRenderDistanceEnd", "FogRenderDistanceStart", "FogSkyEnd",
                "apply_fog", "fog_cylindrical_distance",
                "fog_spherical_distance", "linear_fog_value",
                "total_fog_value"), Set.of())),
            Map.entry("globals.glsl", new Include(Set.of(
                "GameTime", "GlintAlpha", "Globals",
                "MenuBlurRadius", "ScreenSize"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of(
                "Light0_Direction", "Light1_Direction", "Lighting",
                "minecraft_mix_light"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of(
                "ProjMat", "Projection", "projection_from_position"), Set.of()))
        )),
        Map.entry(64, Map.ofEntries(
            Map.entry("dynamictransforms.glsl", new Include(Set.of(
                "ColorModulator", "DynamicTransforms", "LineWidth",
                "ModelOffset", "ModelViewMat", "TextureMat"), Set.of())),
            Map.entry("fog.glsl", new Include(Set.of(
                "Fog", "FogCloudsEnd", "FogColor",
                "FogEnvironmentalEnd", "FogEnvironmentalStart",
                "FogRenderDistanceEnd", "FogRenderDistanceStart", "FogSkyEnd",
                "apply_fog", "fog_cylindrical_distance",
                "fog_spherical_distance", "linear_fog_value",
                "total_fog_value"), Set.of())),
            Map.entry("globals.glsl", new Include(Set.of(
                "GameTime", "GlintAlpha", "Globals",
                "MenuBlurRadius", "ScreenSize"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of(
                "Light0_Direction", "Light1_Direction", "Lighting",
                "minecraft_mix_light"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of(
                "ProjMat", "Projection", "projection_from_position"), Set.of()))
        )),
        Map.entry(69, Map.ofEntries(
            Map.entry("dynamictransforms.glsl", new Include(Set.of(
                "ColorModulator", "DynamicTransforms", "LineWidth",
                "ModelOffset", "ModelViewMat", "TextureMat"), Set.of())),
            Map.entry("fog.glsl", new Include(Set.of(
                "Fog", "FogCloudsEnd", "FogColor",
                "FogEnvironmentalEnd", "FogEnvironmentalStart",
                "FogRenderDistanceEnd", "FogRenderDistanceStart", "FogSkyEnd",
                "apply_fog", "fog_cylindrical_distance",
                "fog_spherical_distance", "linear_fog_value",
                "total_fog_value"), Set.of())),
            Map.entry("globals.glsl", new Include(Set.of(
                "GameTime", "GlintAlpha", "Globals",
                "MenuBlurRadius", "ScreenSize"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of(
                "Light0_Direction", "Light1_Direction", "Lighting",
                "minecraft_compute_light", "minecraft_mix_light",
                "minecraft_mix_light_separate"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of(
                "ProjMat", "Projection", "projection_from_position"), Set.of()))
        )),
        Map.entry(75, Map.ofEntries(
            Map.entry("animation_sprite.glsl", new Include(Set.of(
                "MipMapLevel", "ProjectionMatrix", "SpriteAnimationInfo",
                "SpriteMatrix", "UPadding", "VPadding"), Set.of())),
            Map.entry("chunksection.glsl", new Include(Set.of(
                "ChunkPosition", "ChunkSection", "ChunkVisibility",
                "ModelViewMat", "TextureSize"), Set.of())),
            Map.entry("dynamictransforms.glsl", new Include(Set.of(
                "ColorModulator", "DynamicTransforms", "ModelOffset",
                "ModelViewMat", "TextureMat"), Set.of())),
            Map.entry("fog.glsl", new Include(Set.of(
                "Fog", "FogCloudsEnd", "FogColor",
                "FogEnvironmentalEnd", "FogEnvironmentalStart",
                "FogRenderDistanceEnd", "FogRenderDistanceStart", "FogSkyEnd",
                "apply_fog", "fog_cylindrical_distance",
                "fog_spherical_distance", "linear_fog_value",
                "total_fog_value"), Set.of())),
            Map.entry("globals.glsl", new Include(Set.of(
                "CameraBlockPos", "CameraOffset", "GameTime",
                "GlintAlpha", "Globals", "MenuBlurRadius",
                "ScreenSize", "UseRgss"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of(
                "Light0_Direction", "Light1_Direction", "Lighting",
                "minecraft_compute_light", "minecraft_mix_light",
                "minecraft_mix_light_separate"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of(
                "ProjMat", "Projection", "projection_from_position"), Set.of()))
        )),
        Map.entry(84, Map.ofEntries(
            Map.entry("animation_sprite.glsl", new Include(Set.of(
                "MipMapLevel", "ProjectionMatrix", "SpriteAnimationInfo",
                "SpriteMatrix", "UPadding", "VPadding"), Set.of())),
            Map.entry("chunksection.glsl", new Include(Set.of(
                "ChunkPosition", "ChunkSection", "ChunkVisibility",
                "ModelViewMat", "TextureSize"), Set.of())),
            Map.entry("dynamictransforms.glsl", new Include(Set.of(
                "ColorModulator", "DynamicTransforms", "ModelOffset",
                "ModelViewMat", "TextureMat"), Set.of())),
            Map.entry("fog.glsl", new Include(Set.of(
                "Fog", "FogCloudsEnd", "FogColor",
                "FogEnvironmentalEnd", "FogEnvironmentalStart",
                "FogRenderDistanceEnd", "FogRenderDistanceStart", "FogSkyEnd",
                "apply_fog", "fog_cylindrical_distance",
                "fog_spherical_distance", "linear_fog_value",
                "total_fog_value"), Set.of())),
            Map.entry("globals.glsl", new Include(Set.of(
                "CameraBlockPos", "CameraOffset", "GameTime",
                "GlintAlpha", "Globals", "MenuBlurRadius",
                "ScreenSize", "UseRgss"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of(
                "Light0_Direction", "Light1_Direction", "Lighting",
                "minecraft_compute_light", "minecraft_mix_light",
                "minecraft_mix_light_separate"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of(
                "ProjMat", "Projection", "projection_from_position"), Set.of())),
            Map.entry("sample_lightmap.glsl", new Include(Set.of("sample_lightmap"), Set.of()))
        )),
        Map.entry(88, Map.ofEntries(
            Map.entry("animation_sprite.glsl", new Include(Set.of(
                "MipMapLevel", "ProjectionMatrix", "SpriteAnimationInfo",
                "SpriteMatrix", "UPadding", "VPadding"), Set.of())),
            Map.entry("chunksection.glsl", new Include(Set.of(
                "ChunkPosition", "ChunkSection", "ChunkVisibility",
                "ModelViewMat", "TextureSize"), Set.of())),
            Map.entry("dynamictransforms.glsl", new Include(Set.of(
                "ColorModulator", "DynamicTransforms", "ModelOffset",
                "ModelViewMat", "TextureMat"), Set.of())),
            Map.entry("fog.glsl", new Include(Set.of(
                "Fog", "FogCloudsEnd", "FogColor",
                "FogEnvironmentalEnd", "FogEnvironmentalStart",
                "FogRenderDistanceEnd", "FogRenderDistanceStart", "FogSkyEnd",
                "apply_fog", "fog_cylindrical_distance",
                "fog_spherical_distance", "linear_fog_value",
                "total_fog_value"), Set.of())),
            Map.entry("globals.glsl", new Include(Set.of(
                "CameraBlockPos", "CameraOffset", "GameTime",
                "GlintAlpha", "Globals", "MenuBlurRadius",
                "ScreenSize", "UseRgss"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of(
                "Light0_Direction", "Light1_Direction", "Lighting",
                "minecraft_compute_light", "minecraft_mix_light",
                "minecraft_mix_light_separate"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of(
                "ProjMat", "Projection", "projection_from_position"), Set.of())),
            Map.entry("sample_lightmap.glsl", new Include(Set.of("sample_lightmap"), Set.of()))
        )),
        Map.entry(97, Map.ofEntries(
            Map.entry("animation_sprite.glsl", new Include(Set.of(
                "MipMapLevel", "ProjectionMatrix", "SpriteAnimationInfo",
                "SpriteMatrix", "UPadding", "VPadding"), Set.of())),
            Map.entry("chunksection.glsl", new Include(Set.of(
                "ChunkPosition", "ChunkSection", "ChunkVisibility"), Set.of())),
            Map.entry("dynamictransforms.glsl", new Include(Set.of(
                "ColorModulator", "DynamicTransforms", "ModelOffset",
                "ModelViewMat", "TextureMat"), Set.of())),
            Map.entry("fog.glsl", new Include(Set.of(
                "Fog", "FogCloudsEnd", "FogColor",
                "FogEnvironmentalEnd", "FogEnvironmentalStart",
                "FogRenderDistanceEnd", "FogRenderDistanceStart", "FogSkyEnd",
                "apply_fog", "fog_cylindrical_distance",
                "fog_spherical_distance", "linear_fog_value",
                "total_fog_value"), Set.of())),
            Map.entry("globals.glsl", new Include(Set.of(
                "CameraBlockPos", "CameraOffset", "GameTime",
                "GlintAlpha", "Globals", "MenuBlurRadius",
                "ScreenSize", "UseRgss"), Set.of())),
            Map.entry("light.glsl", new Include(Set.of(
                "Light0_Direction", "Light1_Direction", "Lighting",
                "minecraft_compute_light", "minecraft_mix_light",
                "minecraft_mix_light_separate"), Set.of())),
            Map.entry("matrix.glsl", new Include(Set.of("mat2_rotate_z"), Set.of())),
            Map.entry("projection.glsl", new Include(Set.of(
                "ProjMat", "Projection", "projection_from_position"), Set.of())),
            Map.entry("sample_lightmap.glsl", new Include(Set.of("sample_lightmap"), Set.of())),
            Map.entry("terrainglobals.glsl", new Include(Set.of(
                "ModelViewMat", "TerrainUniform", "TextureSize"), Set.of())),
            Map.entry("texture_sampling.glsl", new Include(Set.of(
                "sampleNearest", "sampleRGSS"), Set.of()))
        ))
    );

    /** Identifiers an include file declares, and the includes it pulls in. */
    record Include(Set<String> names, Set<String> imports) {}
}
