/*
 * Shows a static help layout and records in shared preferences that screen 6 is the current one.
 * Creation and onResume mark it active, and onPause marks it inactive while keeping actividad 6.
 * Both pause and resume start the Servicionotif service.
 */
package com.dravotra.taxiclic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class ayuda extends Fragment {
	private RelativeLayout llLayout;
	int codusu;
	private FragmentActivity faActivity;
	String servidor = "";
	
    Intent servicionotif;

	SharedPreferences sp;
	SharedPreferences.Editor editor;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	   {
		 super.onActivityCreated(savedInstanceState);
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception is only logged, and the layout, if inflated, is returned either way.
        try{
        	faActivity = super.getActivity();
            llLayout = (RelativeLayout)inflater.inflate(R.layout.ayuda, container, false);
    		// Uses the same preference file and keys as autorizaciones, so the last written
    		// actividad tells which screen was shown last.
    		sp = faActivity.getSharedPreferences("preferencias",Context.MODE_PRIVATE);
            this.editor = sp.edit();
            this.editor.putInt("actividad", 6);
            this.editor.putBoolean("activo", true);
            this.editor.commit();
    		Log.v("Log", "entro actividad ayuda");

            // Read with a default of -1 when no user code is stored.
            codusu = sp.getInt("codusu", -1);
        }catch(Exception ex){
        	Log.e("Error  " ,ex.toString());
            
        }
        return llLayout;
    }  
	private void mostrarToast(String Mensaje){

		Toast toast = Toast.makeText(faActivity.getApplicationContext(),Mensaje, Toast.LENGTH_SHORT);

		toast.show();
	}
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor;
        editor = sp.edit();
        editor.putBoolean("activo", false);
        editor.putInt("actividad", 6);
        editor.commit();
	    Log.v("ayuda", "paso pause");
        servicionotif = new Intent(getActivity(),Servicionotif.class);
        getActivity().startService(servicionotif);

    }
    
    @Override
    public void onResume(){
 	   super.onResume();
 	   SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("activo", true);
	    editor.putInt("actividad", 6);
 	    editor.commit();
        servicionotif = new Intent(getActivity(),Servicionotif.class);
        getActivity().startService(servicionotif);


	}

}
