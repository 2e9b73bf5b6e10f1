// Stand-in for the ad network SDK's ad request (the ad network is not rebuilt): the reward it asks for.
package com.tapsdk.tapad.group;

public final class DirichletAdRequest {
    public String rewardName;
    public int rewardAmount;

    public static final class Builder {
        private final DirichletAdRequest request = new DirichletAdRequest();

        public Builder withSpaceId(long id) {
            return this;
        }

        public Builder withRewardName(String name) {
            request.rewardName = name;
            return this;
        }

        public Builder withRewardAmount(int amount) {
            request.rewardAmount = amount;
            return this;
        }

        public Builder withExtra1(String extra) {
            return this;
        }

        public Builder withUserId(String id) {
            return this;
        }

        public DirichletAdRequest build() {
            return request;
        }
    }
}
