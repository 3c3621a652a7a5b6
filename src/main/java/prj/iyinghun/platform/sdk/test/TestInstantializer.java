/*
 * Builds the test channel. instantialize wraps a new TestActivity in ChannelAPIImp, and the base
 * constructor points the inherited iAppStatus, iUpdate and iYH_Update hooks at that wrapped
 * instance.
 */
package prj.iyinghun.platform.sdk.test;

import prj.iyinghun.platform.sdk.manager.ChannelAPI;

public class TestInstantializer {

    public static ChannelAPI instantialize(){
        return new ChannelAPIImp(new TestActivity());
    }

    public abstract static class SingleSDKInstantializer<T extends ChannelAPI> extends ChannelAPI {
        protected T mChannelImp;

        public SingleSDKInstantializer(T channel){
            mChannelImp = channel;
            iAppStatus = mChannelImp;
            iUpdate = mChannelImp;
            iYH_Update = mChannelImp;
        }
    }

    public static class ChannelAPIImp extends SingleSDKInstantializer<TestActivity>{

        public ChannelAPIImp(TestActivity channel) {
            super(channel);
        }
    }


}
