/*
 * Builds and caches up to 250 Skeleton models, indexed by model id, from the "/MODELS" pack,
 * creating each at most once. The id is looked up in one of two spec tables, chosen by
 * GameConfig.snapToGrid, for the two numbers passed to Skeleton.load, and unlisted ids use 0 and
 * 0. After loading, materials from ODS table 26 are attached to bones, then bone buffers are
 * released by cullParts on low-memory devices or by applyPartRules otherwise. Loading runs either
 * in slices through loadStep, whose position persists in loadIndex, or through a loader thread
 * followed by finishLoading.
 */
package com.solsatra.android.GAND.accident;

import com.solsatra.android.GAND.core.GameConfig;
import com.solsatra.android.GAND.core.GeomUtil;
import com.solsatra.android.GAND.core.ModelLoader;
import com.solsatra.android.GAND.shader.DeviceProfile;
import com.solsatra.gllib.camera.Bone;
import com.solsatra.gllib.camera.Material;
import com.solsatra.gllib.camera.Skeleton;
import com.solsatra.gllib.pack.PackFacade;
import com.solsatra.gllib.pack.PackReader;

public final class ModelCache {
    /**
     * Set only by finishLoading; once true, both startLoader and finishLoading do nothing.
     */
    private static boolean loadingFinished = false;
    /**
     * Runnable of the started loader thread, dropped to null when finishLoading completes.
     */
    private static ModelLoader loaderThread;
    /**
     * Next slot loadStep will visit. It persists across calls, only grows, and stops at 250; the
     * value 0 makes loadStep open the pack first.
     */
    private static int loadIndex = 0;
    /**
     * Indexed directly by model id, so ids run from 0 to 249, and a null slot means not yet
     * loaded.
     */
    private static Skeleton[] models = new Skeleton[250];

    public static void reset() {
    }

    /**
     * Rows are {model id, first number, second number}. The two numbers become the third and
     * fourth Skeleton.load arguments when snapToGrid is false. Lookup is linear and the first
     * matching row wins.
     */
    private static int[][] modelSpecsLow = {
            {42, 1, 1}, {43, 1, 1}, {44, 1, 1}, {113, 2, 1}, {114, 2, 1}, {115, 2, 1},
            {49, 1, 1}, {48, 1, 1}, {139, 2, 1}, {141, 2, 1}, {20, 1, 1}, {73, 1, 1},
            {70, 1, 1}, {84, 1, 1}, {85, 1, 1}, {86, 1, 1}, {96, 1, 1}, {98, 1, 1},
            {99, 1, 1}, {53, 1, 1}, {54, 1, 1}, {55, 1, 1}, {39, 1, 1}, {40, 1, 1},
            {41, 1, 1}, {32, 1, 1}, {13, 1, 1}, {147, 1, 1}, {145, 1, 1}, {146, 1, 1},
            {87, 1, 1}, {89, 1, 1}, {90, 1, 1}, {207, 1, 1}, {166, 1, 1}, {97, 1, 1},
            {92, 1, 1}, {29, 1, 1}, {214, 1, 1}, {31, 1, 1}, {217, 1, 1}, {174, 2, 1},
            {175, 2, 1}, {176, 2, 1}, {183, 1, 1}, {184, 1, 1}, {185, 1, 1}, {100, 1, 1},
            {101, 1, 1}, {102, 1, 1}, {143, 1, 1}, {144, 1, 1}, {93, 1, 1}, {94, 1, 1},
            {95, 1, 1}, {231, 1, 1}, {232, 1, 1}, {229, 1, 1}, {226, 1, 1}, {225, 1, 1},
            {126, 1, 1}, {123, 1, 1}, {124, 1, 1}, {136, 1, 1}, {137, 1, 1}, {138, 1, 1},
            {10, 1, 1}, {186, 1, 1}, {187, 1, 1}, {188, 1, 1}, {230, 1, 1}, {91, 1, 1},
            {88, 1, 1}, {81, 1, 1}, {82, 1, 1}, {83, 1, 1}, {56, 1, 1}, {57, 1, 1},
            {58, 1, 1}, {67, 2, 1}, {68, 2, 1}, {69, 2, 1}, {106, 1, 1}, {107, 1, 1},
            {108, 1, 1}, {0, 1, 1}, {1, 1, 1}, {2, 1, 1}, {59, 1, 1}, {60, 1, 1},
            {61, 1, 1}, {16, 1, 1}, {227, 1, 1}, {228, 1, 1}, {140, 1, 1}, {74, 1, 1},
            {75, 1, 1}, {76, 1, 1}, {78, 1, 1}, {80, 1, 1}, {198, 1, 1}, {199, 1, 1},
            {200, 1, 1}, {66, 1, 1}, {65, 1, 1}, {180, 1, 1}, {181, 1, 1}, {182, 1, 1},
            {103, 12, 15}, {104, 12, 15}, {105, 12, 15}, {134, 2, 1}, {15, 2, 1},
            {135, 2, 1}, {45, 2, 1}, {46, 2, 1}, {47, 2, 1}, {148, 1, 1}, {150, 1, 1},
            {149, 1, 1}, {4, 1, 1}, {3, 1, 1}, {5, 1, 1}
    };

    /**
     * Holds the same ids in the same order as modelSpecsLow, plus 177 to 179, and is used when
     * snapToGrid is true. For example, id 103 loads with 5 and 8 here but with 12 and 15 in the
     * low table, and 177 falls back to 0 and 0 in low mode.
     */
    private static int[][] modelSpecsHigh = {
            {42, 0, 1}, {43, 0, 1}, {44, 0, 1}, {113, 0, 2}, {114, 0, 2}, {115, 0, 2},
            {49, 0, 1}, {48, 0, 1}, {139, 0, 2}, {141, 0, 2}, {20, 0, 1}, {73, 0, 1},
            {70, 0, 1}, {84, 0, 1}, {85, 0, 1}, {86, 0, 1}, {96, 0, 1}, {98, 0, 1},
            {99, 0, 1}, {53, 0, 1}, {54, 0, 1}, {55, 0, 1}, {39, 0, 1}, {40, 0, 1},
            {41, 0, 1}, {32, 0, 1}, {13, 0, 1}, {147, 0, 1}, {145, 0, 1}, {146, 0, 1},
            {87, 0, 1}, {89, 0, 1}, {90, 0, 1}, {207, 0, 1}, {166, 0, 1}, {97, 0, 1},
            {92, 0, 1}, {29, 0, 1}, {214, 0, 1}, {31, 0, 1}, {217, 0, 1}, {174, 0, 2},
            {175, 0, 2}, {176, 0, 2}, {183, 0, 1}, {184, 0, 1}, {185, 0, 1}, {100, 0, 1},
            {101, 0, 1}, {102, 0, 1}, {143, 0, 1}, {144, 0, 1}, {93, 0, 1}, {94, 0, 1},
            {95, 0, 1}, {231, 0, 1}, {232, 0, 1}, {229, 0, 1}, {226, 0, 1}, {225, 0, 1},
            {126, 0, 1}, {123, 0, 1}, {124, 0, 1}, {136, 0, 1}, {137, 0, 1}, {138, 0, 1},
            {10, 0, 1}, {186, 0, 1}, {187, 0, 1}, {188, 0, 1}, {230, 0, 1}, {91, 0, 1},
            {88, 0, 1}, {81, 0, 1}, {82, 0, 1}, {83, 0, 1}, {56, 0, 1}, {57, 0, 1},
            {58, 0, 1}, {67, 0, 2}, {68, 0, 2}, {69, 0, 2}, {106, 0, 1}, {107, 0, 1},
            {108, 0, 1}, {0, 0, 1}, {1, 0, 1}, {2, 0, 1}, {59, 0, 1}, {60, 0, 1},
            {61, 0, 1}, {16, 0, 1}, {227, 0, 1}, {228, 0, 1}, {140, 0, 1}, {74, 0, 1},
            {75, 0, 1}, {76, 0, 1}, {78, 0, 1}, {80, 0, 1}, {198, 0, 1}, {199, 0, 1},
            {200, 0, 1}, {66, 0, 1}, {65, 0, 1}, {180, 0, 1}, {181, 0, 1}, {182, 0, 1},
            {103, 5, 8}, {104, 5, 8}, {105, 5, 8}, {134, 0, 2}, {15, 0, 2}, {135, 0, 2},
            {45, 0, 2}, {46, 0, 2}, {47, 0, 2}, {148, 0, 1}, {150, 0, 1}, {149, 0, 1},
            {4, 0, 1}, {3, 0, 1}, {5, 0, 1}, {177, 0, 1}, {178, 0, 1}, {179, 0, 1}
    };

    /**
     * Low-memory culling run after applyModelLinks. A bone keeps its buffers only if its material
     * sits at table index 141 or 142, and in model 142 no bone keeps them.
     */
    private static void cullParts(Skeleton model, int id) {
        int count = model.bones.length;

        for (int i = 0; i < count; i++) {
            Bone bone = model.bones[i];

            // 检查：如果有材质，并且模型ID不是142
            if (bone.material != null && id != 142) {
                int materialIndex = MaterialTable.indexOf(bone.material);

                if (materialIndex != 141 && materialIndex != 142) {
                    // 不是141/142的材质，释放buffers
                    bone.releaseBuffers();
                }
            } else {
                // 没有材质或模型ID是142，直接释放
                bone.releaseBuffers();
            }
        }
    }

    /**
     * Passes the same three values to setTint on every bone material. Bones without a material are
     * skipped, so a model with none is left unchanged.
     */
    public static void setPartState(Skeleton model, int state, int param1, int param2) {
        for (int i = 0; i < model.bones.length; i++) {
            Material material = model.bones[i].material;
            if (material != null) {
                material.setTint(state, param1, param2);
            }
        }
    }


    /**
     * A partIndex of -1 puts the same material on every bone, and any other value sets only that
     * bone. A later call for the same bone replaces the earlier material.
     */
    public static void attachPart(Skeleton model, Material material, int partIndex) {
        if (partIndex != -1) {
            model.bones[partIndex].material = material;
        } else {
            int count = model.bones.length;
            for (int i = 0; i < count; i++) {
                model.bones[i].material = material;
            }
        }
    }


    /**
     * Sets or clears flag 32 on each bone material, skipping bones that have none.
     */
    public static void setPartFlag(Skeleton model, boolean state) {
        for (int i = 0; i < model.bones.length; i++) {
            Material material = model.bones[i].material;
            if (material != null) {
                material.setFlag(32, state);
            }
        }
    }


    /**
     * Fills slot id through the given reader and returns true, or returns false at once if the
     * slot is already filled. Unlike ensureModelLoaded, it passes false as the last Skeleton.load
     * argument and applies neither material links nor buffer release. finishLoading runs those
     * after uploadAll for all 250 slots.
     */
    public static boolean loadModel(int id, PackReader reader) {
        if (models[id] == null) {
            boolean found = false;
            if (GameConfig.snapToGrid) {
                int i = 0;
                while (i < modelSpecsHigh.length) {
                    if (modelSpecsHigh[i][0] == id) {
                        byte[] data = reader.readResourceCached(id);
                        models[id] = Skeleton.load(data, false, modelSpecsHigh[i][1], modelSpecsHigh[i][2], false);
                        found = true;
                        break;
                    }
                    i++;
                }
            } else {
                int i = 0;
                while (i < modelSpecsLow.length) {
                    if (modelSpecsLow[i][0] == id) {
                        byte[] data = reader.readResourceCached(id);
                        models[id] = Skeleton.load(data, false, modelSpecsLow[i][1], modelSpecsLow[i][2], false);
                        found = true;
                        break;
                    }
                    i++;
                }
            }

            if (!found) {
                byte[] data = reader.readResourceCached(id);
                models[id] = Skeleton.load(data, false, 0, 0, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Writes alpha/255 into the fourth component of each material's specularColor, so 255 gives
     * 1.0 and 128 gives about 0.502. No clamping is done, so 510 would give 2.0.
     */
    public static void setAlpha(Skeleton model, int alpha) {
        for (int i = 0; i < model.bones.length; i++) {
            Material material = model.bones[i].material;
            if (material != null) {
                material.specularColor.values[3] = (float) alpha / 255.0F;
            }
        }
    }

    /**
     * Normal-memory rule: a bone keeps its buffers when its material is unknown to MaterialTable
     * (index -1) or translucent. Opaque and material-less bones release them.
     */
    private static void applyPartRules(Skeleton model) {
        int count = model.bones.length;

        for (int i = 0; i < count; i++) {
            Bone bone = model.bones[i];

            // 1. 如果没有材质，直接释放buffers
            if (bone.material == null) {
                bone.releaseBuffers();
                continue;
            }

            // 2. 有材质，查找材质索引
            int materialIndex = MaterialTable.indexOf(bone.material);

            // 3. 如果不是有效的材质索引
            if (materialIndex == -1) {
                // 保留此bone
                continue;
            }

            // 4. 检查材质是否透明
            boolean isTransparent = MaterialTable.isTranslucent(materialIndex);
            if (!isTransparent) {
                // 不透明材质，释放
                bone.releaseBuffers();
            }
        }
    }

    /**
     * Creates slot id on a miss and returns true, or returns false when the model is already
     * cached. The pack is opened on every miss before the spec lookup. The final true argument
     * plus the links and culling below leave the model ready in one call.
     */
    private static boolean ensureModelLoaded(int id) {
        if (models[id] == null) {
            boolean found = false;

            PackFacade.openPack("/MODELS");
            if (GameConfig.snapToGrid) {
                int i = 0;
                while (i < modelSpecsHigh.length) {
                    if (modelSpecsHigh[i][0] == id) {
                        byte[] data = PackFacade.manager.readResourceCached(id);
                        models[id] = Skeleton.load(data, false, modelSpecsHigh[i][1], modelSpecsHigh[i][2], true);
                        found = true;
                        break;
                    }
                    i++;
                }
            } else {
                int i = 0;
                while (i < modelSpecsLow.length) {
                    if (modelSpecsLow[i][0] == id) {
                        byte[] data = PackFacade.manager.readResourceCached(id);
                        models[id] = Skeleton.load(data, false, modelSpecsLow[i][1], modelSpecsLow[i][2], true);
                        found = true;
                        break;
                    }
                    i++;
                }
            }

            if (!found) {
                byte[] data = PackFacade.manager.readResourceCached(id);
                models[id] = Skeleton.load(data, false, 0, 0, true);
            }

            // Links must come before culling, because both culling passes decide for each bone
            // from the material attached here.
            applyModelLinks(id);

            if (DeviceProfile.isLowMemory) {
                cullParts(models[id], id);
            } else {
                applyPartRules(models[id]);
            }
            return true;
        }
        return false;
    }

    /**
     * Scans all 838 rows of ODS table 26. A row applies when its column 0 low short equals
     * modelId; column 2 then picks the material and column 1 the bone, with -1 meaning every bone.
     * Rows apply in order, so for the same bone the last matching row wins.
     */
    private static void applyModelLinks(int modelId) {
        Skeleton model = models[modelId];

        for (int i = 0; i < 838; i++) {
            if (modelId == OdsTables.getLowShort(26, 0, i)) {
                Material material = MaterialTable.getMaterial(OdsTables.getIntValue(26, 2, i));
                int boneIndex = OdsTables.getIntValue(26, 1, i);
                attachPart(model, material, boneIndex);
            }
        }
    }

    public static Skeleton getModel(int id) {
        return getModelOrCopy(id, true);
    }

    /**
     * With copy false, the cached instance itself is returned, so changes made through setAlpha or
     * attachPart reach every later caller as well.
     */
    public static Skeleton getModelOrCopy(int id, boolean copy) {
        ensureModelLoaded(id);
        return copy ? models[id].copy() : models[id];
    }


    /**
     * Runs a new ModelLoader on its own thread, and starts nothing once finishLoading has
     * completed.
     */
    public static void startLoader() {
        if (!loadingFinished) {
            loaderThread = new ModelLoader();
            new Thread(loaderThread).start();
        }
    }


    /**
     * Expects all 250 slots to be filled beforehand, because uploadAll is called on each. Each
     * model is uploaded, then gets links and culling in the same order ensureModelLoaded uses.
     */
    public static void finishLoading() {
        if (!loadingFinished) {
            for (int i = 0; i < 250; i++) {
                Skeleton model = models[i];
                model.uploadAll();
                applyModelLinks(i);

                if (DeviceProfile.isLowMemory) {
                    cullParts(model, i);
                } else {
                    applyPartRules(model);
                }
            }
            loaderThread = null;
            loadingFinished = true;
        }
    }

    // Loads models until six were newly created or all are done
    public static boolean loadStep() {
        // Only models created in this call count toward the six, and cached ids are passed over
        // without using up the budget. For example, if ids 0 to 9 are cached, one call from slot 0
        // visits slots 0 to 15.
        int remaining = 6;

        while (remaining > 0) {
            // The pack is opened only when a run starts from slot 0; ensureModelLoaded also opens
            // it on each miss.
            if (loadIndex == 0) {
                PackFacade.openPack("/MODELS");
            }
            boolean createdModel = false;
            if (loadIndex < 250) {
                GeomUtil.logMessage("LoadModel() - LoadModelStep:" + loadIndex);
                createdModel = ensureModelLoaded(loadIndex);
                loadIndex++;
            }

            // Closes the pack right after slot 249 has been visited, in the same pass that returns
            // true.
            if (loadIndex == 250) {
                PackFacade.manager.close();
                GeomUtil.logMessage("Closing DATA.PACK_MODELS");
            }

            if (createdModel) {
                remaining--;
            }

            if (loadIndex >= 250) {
                return true;
            }
        }

        // False means six models were created and slots remain, so the next call continues from
        // loadIndex.
        return false;
    }


    static {
        int[] ids = {
                12, 35, 117, 132, 142, 30, 157, 168, 210
        };
    }
}
