// Stand-in for the TV provider support library: the channel columns that updatePreviewChannel reads.
package tv;

public final class ChannelProjection {
    public static final String[] columns = {"_id", "package_name", "type", "display_name", "description",
            "app_link_intent_uri", "internal_provider_id", "internal_provider_data", "internal_provider_flag1",
            "internal_provider_flag2", "internal_provider_flag3", "internal_provider_flag4"};
}
