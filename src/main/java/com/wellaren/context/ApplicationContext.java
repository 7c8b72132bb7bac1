package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.wellaren.manager.ConfigManager;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumDataStore;

public class ApplicationContext extends Application {
	public ConfigManager configManager;
	public ForumDataStore forumDataStore;
	public CredentialStore credentialStore;

	@Override
	public void onCreate() {
		super.onCreate();
		// The image library keeps its buffers on the Java heap: its native code is not loaded
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
		configManager = new ConfigManager(this);
		forumDataStore = new ForumDataStore(configManager.config);
		credentialStore = new CredentialStore(this);
	}

	/** Screens are started from this application context, which Android allows only in a new task. */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
