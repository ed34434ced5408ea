/*
 * Background thread that runs one PlayerProfile operation chosen by the static operation code and
 * stores its return code in operationResult. It then clears busy and sets resultReady so that
 * takePendingResult can report the job. Codes: 0 create, 1 refresh, 2 delete the remote profile
 * and write the current data back, 3 delete, 4 update, 5 merge, 6 set one field. Cases 4 to 6 read
 * a JSONObject from args[1] and a String from args[2].
 */
package com.solsatra.gllib.crm;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.federation.RequestBase;
import com.solsatra.gllib.endpoint.seshat.DeleteProfileRequest;
import com.solsatra.gllib.endpoint.seshat.SetProfileRequest;
import com.solsatra.gllib.federation.SeshatRequests;
import com.solsatra.gllib.http.HttpResponse;
import com.solsatra.gllib.render.RenderConfig;

import org.json.JSONObject;

final class ProfileTask extends Thread
{

    private PlayerProfile profile;
    private Object[] args;

    public ProfileTask(PlayerProfile pProfile, Object[] data)
    {
        profile = pProfile;
        args = data;
    }

    @Override 
    public final void run()
    {
        if (RenderConfig.useNotifications)
        {
            // startOperation sets operation before starting this thread. An unknown code leaves
            // operationResult at its previous value, but the job is still marked ready below.
            switch (profile.operation)
            {
                case 0:
                {
                    profile.operationResult = profile.createProfile();
                    break;
                }
                case 1:
                {
                    profile.operationResult = profile.refreshProfile();
                    break;
                }
                case 2:
                {
                    if (!profile.registered)
                    {
                        profile.operationResult = -0x1c;
                    }
                    else
                    {
                        SeshatRequests seshat = new SeshatRequests(profile.gameService);
                        
                        // The snapshot is taken before the delete, because the refresh afterwards
                        // replaces the saved copy. Underscore keys are not in it, so they are not
                        // written back.
                        JSONObject profileData = profile.getProfileData();
                        
                        DeleteProfileRequest delProf = new DeleteProfileRequest();
                        RequestBase deleteReq = seshat.request(delProf, "stdDelCTDelProfile", null);
                        
                        HttpResponse hresp = profile.awaitResult(deleteReq);
                        
                        if (!hresp.failed)
                        {
                            SetProfileRequest spr = new SetProfileRequest();
                            spr.objectJson = profileData.toString();
                            spr.operation = "set";

                            RequestBase update = seshat.request(spr, "stdDelCTSetProfile", null);
                            
                            hresp = profile.awaitResult(update);
                            
                            // The set request carries no visibility, unlike the writes in
                            // PlayerProfile; on success the refresh code becomes the result.
                            profile.operationResult = !hresp.failed ? profile.refreshProfile() : hresp.statusCode;
                        }
                        else
                        {
                            profile.operationResult = hresp.statusCode;
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (!profile.registered)
                    {
                        profile.operationResult = -0x1c;
                    }
                    else
                    {
                        SeshatRequests seshat = new SeshatRequests(profile.gameService);
                        
                        DeleteProfileRequest delProf = new DeleteProfileRequest();
                        RequestBase deleteReq = seshat.request(delProf, "stdDeleteProfile", null);
                        
                        HttpResponse hresp = profile.awaitResult(deleteReq);
                        // After a successful delete the refresh finds no profile and gets a 404,
                        // so refreshProfile creates a new one holding only total_playtime.
                        profile.operationResult = !hresp.failed ? profile.refreshProfile() : hresp.statusCode;
                    }
                    break;
                }
                case 4:
                {
                    profile.operationResult = profile.updateProfile((JSONObject)args[1], (String)args[2]);
                    break;
                }
                case 5:
                {
                    profile.operationResult = profile.mergeProfile((JSONObject)args[1], (String)args[2]);
                    break;
                }
                case 6:
                {
                    profile.operationResult = profile.setProfileField((JSONObject)args[1], (String)args[2]);
                    break;
                }
            }

            // These two lines run after every case, so a new startOperation call is admitted and
            // takePendingResult returns this operation's code.
            PlayerProfile.busy = false;
            PlayerProfile.resultReady = true;
            GLLib.log("oss: thread ended");
        }
    }
}
