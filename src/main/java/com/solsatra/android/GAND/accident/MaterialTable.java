/*
 * Builds and caches one Material per material id from the rows of table 24 in OdsTables, creating
 * each on its first getMaterial call. The type column picks the Material subclass, and further
 * columns give texture layers, colours and flags. The GameConfig and DeviceProfile settings decide
 * whether the lightmap, cubemap and lighting parameters are applied. indexOf maps a cached
 * instance back to its id by identity. isTranslucent reads a flag that is filled in together with
 * the material, so it means something only after getMaterial has run for that id.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.shader.AmbientMaterial;
import com.solsatra.android.GAND.shader.BlendShaderSetup;
import com.solsatra.android.GAND.shader.ColorCorrectedShaderSelector;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.android.GAND.shader.LightmapCubemapMaterial;
import com.solsatra.android.GAND.shader.LitMaterial;
import com.solsatra.android.GAND.shader.ProgramCacheAd;
import com.solsatra.android.GAND.shader.ProgramCacheC;
import com.solsatra.android.GAND.shader.ProgramCacheH;
import com.solsatra.android.GAND.shader.ProgramCacheL;
import com.solsatra.android.GAND.shader.ProgramCacheS;
import com.solsatra.android.GAND.shader.SeaMaterial;
import com.solsatra.android.GAND.shader.ShaderSelector;
import com.solsatra.android.GAND.shader.WaterColorMaterial;
import com.solsatra.android.GAND.shader.WaveShaderParams;
import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.anim.Texture;
import com.solsatra.gllib.camera.Material;

public final class MaterialTable
{
    /**
     * The length is 226 - 67 = 159, so valid ids are 0 to 158; any other id throws
     * ArrayIndexOutOfBoundsException in getMaterial and isTranslucent.
     */
    private static Material[] materials = new Material[226 - 67];
    private static boolean[] translucent = new boolean[226 - 67];
    // Materials that still get a cubemap when normal smoothing is enabled
    private static int[] materialIds = new int[]{
        11,
        44,
        129,
        137,
        131,
        135,
        31,
        28,
        24,
        61,
        26,
        27,
        132,
        80
    };

    /**
     * Compares by reference and returns -1 for an instance that is not cached. A null argument
     * matches the first id that has not been loaded yet.
     */
    public static int indexOf( Material material )
    {
        int index = -1;
        for ( int i = 0; i < materials.length; i++ )
        {
            if ( materials[i] == material )
            {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Only the first call for an id reads the table and loads textures; later calls return the
     * cached instance, so settings changed afterwards do not rebuild it.
     */
    public static Material getMaterial( int materialId )
    {
        Material material;
        Texture lightmapTexture;
        Texture cubemapTexture;
        if ( materials[materialId] == null )
        {
            int typeFlag = OdsTables.getIntValue( 24, 0, materialId );
            // Column 0 chooses the class. Each value from 1 to 13 has its own class, and any other
            // value gives ProgramCacheS or a plain Material, depending on GameConfig.showTooltips.
            switch ( typeFlag )
            {
                case 1:
                    material = new WaveShaderParams();
                    break;
                case 2:
                    material = new ColorCorrectedShaderSelector();
                    break;
                case 3:
                    material = new LightmapCubemapMaterial();
                    break;
                case 4:
                    material = new ShaderSelector();
                    break;
                case 7:
                    material = new ProgramCacheH();
                    break;
                case 5:
                    material = new ProgramCacheL();
                    break;
                case 6:
                    material = new ProgramCacheC();
                    break;
                case 8:
                    material = new WaterColorMaterial();
                    break;
                case 9:
                    material = new BlendShaderSetup();
                    break;
                case 10:
                    material = new AmbientMaterial();
                    break;
                case 11:
                    material = new LitMaterial();
                    break;
                case 12:
                    material = new SeaMaterial();
                    break;
                case 13:
                    material = new ProgramCacheAd();
                    break;
                default:
                    if ( GameConfig.showTooltips )
                    {
                        material = new ProgramCacheS();
                    }
                    else
                    {
                        material = new Material();
                    }
                    break;
            }

            // The low halves of columns 2, 3 and 4 hold the main, lightmap and cubemap layer
            // indices, and their high halves hold the texture types; a layer of -1 loads no
            // texture.
            int materialLayer = OdsTables.getLowShort( 24, 2, materialId );
            int lightmapLayer = -1;
            // The lightmap is always used when tutorialEnabled is off. When it is on, the lightmap
            // is used only if forward lighting is disabled or the id is 47.
            if ( ( GameConfig.tutorialEnabled && ( !DeviceProfile.forwardLightingEnabled || materialId == 47 ) ) || !GameConfig.tutorialEnabled )
            {
                lightmapLayer = OdsTables.getLowShort( 24, 3, materialId );
            }

            int cubemapLayer = -1;
            // Same rule for the cubemap, with normal smoothing in place of forward lighting and
            // the materialIds list in place of the single id.
            if ( ( GameConfig.tutorialEnabled && ( !DeviceProfile.normalSmoothingEnabled || isCubemapMaterial( materialId ) ) ) || !GameConfig.tutorialEnabled )
            {
                cubemapLayer = OdsTables.getLowShort( 24, 4, materialId );
            }

            int textureTypeA = OdsTables.getHighShort( 24, 2, materialId );
            int textureTypeB = OdsTables.getHighShort( 24, 3, materialId );
            int textureTypeC = OdsTables.getHighShort( 24, 4, materialId );

            // Texture type 13 is loaded through the ETC loader
            Texture mainTexture = textureTypeA == 13 ? ( materialLayer != -1 ? SpriteLoader.getEtcTexture( materialLayer ) : null ) : ( materialLayer != -1 ? SpriteLoader.getTexture( materialLayer ) : null );

            // On low-memory devices, the listed ids swap their main texture for a shared layer
            // from 87 to 93; for example, id 114 uses layer 87. The swap happens only when the row
            // names a main layer.
            if ( GLLib.isLowMemoryDevice() )
            {
                switch ( materialId )
                {
                    case 100:
                    case 114:
                    case 128:
                        mainTexture = materialLayer != -1 ? SpriteLoader.getTexture( 87 ) : null;
                        break;
                    case 101:
                    case 112:
                    case 113:
                        mainTexture = materialLayer != -1 ? SpriteLoader.getTexture( 88 ) : null;
                        break;
                    case 107:
                        mainTexture = materialLayer != -1 ? SpriteLoader.getTexture( 89 ) : null;
                        break;
                    case 102:
                    case 145:
                    case 147:
                        mainTexture = materialLayer != -1 ? SpriteLoader.getTexture( 90 ) : null;
                        break;
                    case 103:
                    case 146:
                        mainTexture = materialLayer != -1 ? SpriteLoader.getTexture( 91 ) : null;
                        break;
                    case 104:
                    case 150:
                        mainTexture = materialLayer != -1 ? SpriteLoader.getTexture( 92 ) : null;
                        break;
                    case 105:
                    case 106:
                    case 125:
                        mainTexture = materialLayer != -1 ? SpriteLoader.getTexture( 93 ) : null;
                        break;
                }
            }

            // Repeats the lightmap condition from above; type 13 goes through the ETC loader and a
            // layer of -1 gives null.
            lightmapTexture = ( GameConfig.tutorialEnabled && ( !DeviceProfile.forwardLightingEnabled || materialId == 47 ) ) || !GameConfig.tutorialEnabled ? ( textureTypeB == 13 ? ( lightmapLayer != -1 ? SpriteLoader.getEtcTexture( lightmapLayer ) : null ) : ( lightmapLayer != -1 ? SpriteLoader.getTexture( lightmapLayer ) : null ) ) : null;

            if ( ( GameConfig.tutorialEnabled && ( !DeviceProfile.normalSmoothingEnabled || isCubemapMaterial( materialId ) ) ) || !GameConfig.tutorialEnabled )
            {
                Texture texture;
                if ( textureTypeC == 13 )
                {
                    texture = cubemapLayer != -1 ? SpriteLoader.getEtcTexture( cubemapLayer ) : null;
                }
                else
                {
                    texture = cubemapLayer != -1 ? SpriteLoader.getTexture( cubemapLayer ) : null;
                }
                // For every type except 6, the cubemap comes from
                // getSprite(cubemapLayer).getTexture(0, 0), and the texture loaded above only
                // decides whether one is taken. Type 6 uses the loaded texture directly.
                cubemapTexture = typeFlag != 6 ? ( texture != null ? SpriteLoader.getSprite( cubemapLayer ).getTexture( 0, 0 ) : null ) : texture;
            }
            else
            {
                cubemapTexture = null;
            }

            // Colour components are raw table integers. Only the diffuse ones are scaled, by
            // 1/255; for example, 128 becomes about 0.502.
            int specularR = OdsTables.getIntValue( 24, 11, materialId );
            int specularG = OdsTables.getIntValue( 24, 12, materialId );
            int specularB = OdsTables.getIntValue( 24, 13, materialId );
            int specularA = OdsTables.getIntValue( 24, 14, materialId );
            int tintR = OdsTables.getIntValue( 24, 8, materialId );
            int tintG = OdsTables.getIntValue( 24, 9, materialId );
            int tintB = OdsTables.getIntValue( 24, 10, materialId );
            int diffuseR = OdsTables.getIntValue( 24, 15, materialId );
            int diffuseG = OdsTables.getIntValue( 24, 16, materialId );
            int diffuseB = OdsTables.getIntValue( 24, 17, materialId );
            int shininess = OdsTables.getIntValue( 24, 7, materialId );
            boolean hasShininessMap = OdsTables.getIntValue( 24, 6, materialId ) != 0;
            boolean blendFlag = OdsTables.getIntValue( 24, 5, materialId ) != 0;

            material.setSpecularColor( specularR, specularG, specularB, specularA );
            material.setTint( tintR, tintG, tintB );
            material.setDiffuseMap( mainTexture );

            // Types 2, 8 and 12 never get a lightmap, even when the layer loaded.
            if ( ( ( GameConfig.tutorialEnabled && ( !DeviceProfile.forwardLightingEnabled || materialId == 47 ) ) || !GameConfig.tutorialEnabled ) && typeFlag != 2 && typeFlag != 8 && typeFlag != 12 )
            {
                material.setLightmap( lightmapTexture );
            }

            if ( ( GameConfig.tutorialEnabled && ( !DeviceProfile.normalSmoothingEnabled || isCubemapMaterial( materialId ) ) ) || !GameConfig.tutorialEnabled )
            {
                material.setCubeMap( cubemapTexture );
            }

            // Column 5 sets flag 2. Column 6 drives flag 1 below, together with shininess from
            // column 7.
            material.setFlag( 2, blendFlag );

            // With tutorialEnabled on and forward lighting enabled, flag 1, shininess and the
            // diffuse colour keep the values the new Material starts with.
            if ( ( GameConfig.tutorialEnabled && !DeviceProfile.forwardLightingEnabled ) || !GameConfig.tutorialEnabled )
            {
                material.setFlag( 1, hasShininessMap );
                material.shininess = shininess;
                material.diffuseColor.set( diffuseR / 255.0f, diffuseG / 255.0f, diffuseB / 255.0f );
            }

            materials[materialId] = material;
            // Column 1 marks the material as translucent; ids that were never loaded read as
            // false.
            translucent[materialId] = OdsTables.getIntValue( 24, 1, materialId ) != 0;

            new StringBuilder( "Error loading material id = " ).append( materialId ).append( ". Cubemap not found" );
            GLLib.logError();
            new StringBuilder( "Error loading material id = " ).append( materialId ).append( ". Lightmap not found" );
            GLLib.logError();
        }
        
        return materials[materialId];
    }

    public static boolean isTranslucent( int materialId )
    {
        return translucent[materialId];
    }

    /**
     * Linear search over the ids in materialIds; false for any id not listed.
     */
    private static boolean isCubemapMaterial( int materialId )
    {
        boolean found = false;
        int i = 0;
        for ( int length = materialIds.length; i < length; i++ )
        {
            if ( materialIds[i] == materialId )
            {
                found = true;
                break;
            }
        }
        return found;
    }
}
