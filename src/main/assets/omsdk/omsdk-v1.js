// Open Measurement JS SDK placeholder: no measurement script is bundled.
