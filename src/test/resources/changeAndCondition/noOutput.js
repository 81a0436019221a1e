var out = inputEBData;
